package io.oblevik.runtime.context;

/**
 * Walks dotted context paths such as "client.addresses[1].city". A token keeps its [..] index;
 * dots inside brackets do not split.
 */
public final class AppCtxHelper {

    private AppCtxHelper() {
    }

    public static String getFirstToken(String path) {
        int dot = firstDot(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * The path after the first token and its dot, or "" when nothing is left.
     */
    public static String skipFirstToken(String path) {
        int dot = firstDot(path);
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    private static int firstDot(String path) {
        int depth = 0;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']' && depth > 0) {
                depth--;
            } else if (c == '.' && depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
