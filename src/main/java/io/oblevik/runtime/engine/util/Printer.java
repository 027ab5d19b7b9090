package io.oblevik.runtime.engine.util;

import java.util.Collection;
import java.util.function.Function;

/**
 * Titled multi-line dumps of collections for logs and toString.
 */
public final class Printer {

    private Printer() {
    }

    public static String print(Collection<?> items, String title) {
        return print(items, title, 0, null);
    }

    /**
     * Prints at most {@code max} items (0 or less: all), each through {@code fmt} (null: toString).
     */
    public static String print(Collection<?> items, String title, int max, Function<Object, String> fmt) {
        String nl = Separator.DEFAULT.getValue();
        StringBuilder sb = new StringBuilder(64);
        int size = items != null ? items.size() : 0;
        sb.append(title).append(" (").append(size).append(")").append(nl);
        if (items == null) {
            return sb.toString();
        }
        int i = 0;
        for (Object item : items) {
            if (max > 0 && i >= max) {
                sb.append("  ... ").append(size - max).append(" more").append(nl);
                break;
            }
            sb.append("  ").append(i + 1).append(". ").append(fmt != null ? fmt.apply(item) : String.valueOf(item)).append(nl);
            i++;
        }
        return sb.toString();
    }
}
