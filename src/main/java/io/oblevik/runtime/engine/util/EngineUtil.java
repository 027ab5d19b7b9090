package io.oblevik.runtime.engine.util;

import java.util.ArrayList;
import java.util.List;

public final class EngineUtil {

    private EngineUtil() {
    }

    /**
     * Splits on one character and keeps every token, blank ones included: "a@b@c" gives 3 tokens,
     * "a..b" gives "a", "", "b". A null text gives no tokens.
     */
    public static String[] split(String text, char sep) {
        if (text == null) {
            return new String[0];
        }
        List<String> tokens = new ArrayList<>();
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == sep) {
                tokens.add(text.substring(from, i));
                from = i + 1;
            }
        }
        tokens.add(text.substring(from));
        return tokens.toArray(new String[0]);
    }
}
