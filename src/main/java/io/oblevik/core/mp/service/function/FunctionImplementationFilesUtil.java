/*
 * Maps between snapshot file extensions and function implementation types through the private
 * Extension enum, the one table that every lookup walks. Extension-to-type lookups go through
 * find, which takes a bare extension in any case; the type-to-extension lookup returns it with its
 * leading dot. Unknown input gives false from isValidExtension and IllegalArgumentException from
 * the other two lookups.
 */
package io.oblevik.core.mp.service.function;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.runtime.function.FunctionType;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Snapshot file extensions of function implementations: .js (Rhino), .groovy, .py (Python).
 * Flows are written elsewhere (.flow).
 */
public final class FunctionImplementationFilesUtil {

    /**
     * Declaration order fixes the order of the formatted list and of the lookup scans.
     */
    private enum Extension {
        JS("js", FunctionType.RHINO),
        GROOVY("groovy", FunctionType.GROOVY),
        PY("py", FunctionType.PYTHON);

        private final String text;
        private final FunctionType type;

        Extension(String text, FunctionType type) {
            this.text = text;
            this.type = type;
        }
    }

    /**
     * Static methods only; no instances.
     */
    private FunctionImplementationFilesUtil() {
    }

    /** Extension without the dot, any case. */
    public static boolean isValidExtension(String extension) {
        return find(extension) != null;
    }

    public static FunctionType getFunctionType(String extension) {
        // For example "PY" lowercases to "py" and yields PYTHON, while "flow" matches nothing and
        // throws.
        Extension e = find(extension);
        if (e == null) {
            throw new IllegalArgumentException("unsupported function file extension: " + extension);
        }
        return e.type;
    }

    /** e.g. ".js, .groovy, .py" */
    public static String getSupportedExtensionsFormatted() {
        return Arrays.stream(Extension.values()).map(e -> "." + e.text).collect(Collectors.joining(", "));
    }

    /** The file extension, with its leading dot, for the function's implementation type. */
    public static String getExtensionOf(FunctionDto dto) {
        for (Extension e : Extension.values()) {
            // The first constant whose type matches the DTO's type string wins.
            if (e.type.isEqualTo(dto.getType())) {
                return "." + e.text;
            }
        }
        throw new IllegalArgumentException("no file extension for function type: " + dto.getType());
    }

    private static Extension find(String extension) {
        if (extension == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so a locale such as
        // Turkish cannot turn "I" into a dotless i.
        String ext = extension.toLowerCase(Locale.ROOT);
        for (Extension e : Extension.values()) {
            if (e.text.equals(ext)) {
                return e;
            }
        }
        return null;
    }
}
