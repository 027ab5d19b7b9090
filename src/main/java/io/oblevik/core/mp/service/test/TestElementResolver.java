/*
 * Maps element texts to typed TestElementUids, caching results per resolver instance. A text
 * containing '@' is decoded into an explicit type and code, and parameter or function types are
 * checked against the user's perspective. A bare name is tried as a function first and then as a
 * parameter. Texts that cannot be matched resolve to null with a warning.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.test.TestElementType;
import io.oblevik.core.mp.test.TestElementUid;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TestElementResolver {

    private final PerspectiveProvider perspectiveProvider;
    /**
     * Keyed by the raw text only; computeIfAbsent stores nothing for a null result, so unresolved
     * texts are looked up again on every call.
     */
    private final Map<String, TestElementUid> cache;

    TestElementResolver(PerspectiveProvider perspectiveProvider) {
        this.perspectiveProvider = perspectiveProvider;
        this.cache = new HashMap<>();
    }

    TestElementUid resolveType(String text) {
        return resolveType(text, null);
    }


    TestElementUid resolveType(String text, String profileCode) {
        return this.cache.computeIfAbsent(text, txt -> resolve(txt, profileCode));
    }

    public static TestElementUid decode(String text) {
        var typeName = EngineUtil.split(text, '@');
        // Anything other than exactly two parts around '@' is rejected with
        // OblevikRuntimeException.
        if (typeName.length == 2) {
            return createTestElementUid(typeName);
        }

        throw new OblevikRuntimeException("Inavalid test element pattern: " + text);
    }

    private static TestElementUid createTestElementUid(String[] typeName) {
        TestElementType type = TestElementType.get(typeName[0]);
        String name = typeName[1];
        return new TestElementUid(type, name);
    }


    private TestElementUid resolve(String text, String profileCode) {
        TestElementType type = null;
        String name = text;
        if (text.contains("@")) {
            var decoded = decode(text);
            type = decoded.type();
            name = decoded.code();
        }

        // An explicit type is verified only for parameters and functions; any other decoded type
        // is accepted without a perspective lookup.
        if (type == TestElementType.PARAMETER) {
            if (!foundParameter(name, profileCode)) {
                log.warn("parameter not found in user's perspective: {}", name);
                return null;
            }
        }

        if (type == TestElementType.FUNCTION) {
            if (!foundFunction(name, profileCode)) {
                log.warn("function not found in user's perspective: {}", name);
                return null;
            }
        }

        if (type == null) {
            // Functions are checked first, so a bare name that exists both as a function and as a
            // parameter resolves to a function.
            if (foundFunction(name, profileCode)) {
                log.trace("recognized {} as function", name);
                type = TestElementType.FUNCTION;
            } else if (foundParameter(name, profileCode)) {
                log.trace("recognized {} as parameter", name);
                type = TestElementType.PARAMETER;
            } else {
                log.warn("element type not recognized: {}", text);
                return null;
            }
        }

        return new TestElementUid(type, name);
    }

    private boolean foundParameter(String code, String profileCode) {
        return perspectiveProvider.getParameter(code, profileCode) != null;
    }

    private boolean foundFunction(String code, String profileCode) {
        return perspectiveProvider.getFunction(code, profileCode) != null;
    }
}
