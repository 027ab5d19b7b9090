package io.oblevik.runtime.core;

import io.oblevik.runtime.core.domain.AttributeValueResolver;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.model.Type;

import lombok.Getter;
import lombok.Setter;

/**
 * Decodes a value source: "$f fn" (function), "$u fn" (util function), "$p par" (parameter),
 * "$w flow" (flow), each optionally with "(args)" and "[selector]"; anything else is a literal.
 * Function sources go through the level-creator interceptor when there is one.
 */
public class DecodingStrategy {

    @Getter
    private OblevikEngine engine;
    private AttributeValueResolver resolver;
    @Setter
    private FunctionInterceptor functionInterceptor;

    public void setEngine(OblevikEngine engine) {
        this.engine = engine;
        this.resolver = new AttributeValueResolver(engine);
    }

    public Object decode(String source, ParamContext ctx) {
        if (source == null) {
            return null;
        }
        String s = source.trim();
        Type type = typeOf(s);
        if (type == null) {
            return source;
        }
        String ref = s.substring(2).trim();
        if (type == Type.FUNCTION && functionInterceptor != null && !ref.contains("(") && !ref.contains("[")) {
            return functionInterceptor.call(ref, ctx);
        }
        if (resolver == null) {
            throw new IllegalStateException("decoding strategy has no engine: " + source);
        }
        return resolver.resolve(type, ref, ctx);
    }

    static Type typeOf(String s) {
        if (s.length() < 3 || s.charAt(0) != '$' || s.charAt(2) != ' ') {
            return null;
        }
        return switch (s.charAt(1)) {
            case 'f' -> Type.FUNCTION;
            case 'u' -> Type.UTIL_FUNCTION;
            case 'p' -> Type.PARAMETER;
            case 'w' -> Type.FLOW;
            default -> null;
        };
    }
}
