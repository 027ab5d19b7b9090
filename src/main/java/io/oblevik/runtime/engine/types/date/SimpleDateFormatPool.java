package io.oblevik.runtime.engine.types.date;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance per pattern.
 */
public final class SimpleDateFormatPool {

    private static final ThreadLocal<Map<String, SimpleDateFormat>> POOL = ThreadLocal.withInitial(HashMap::new);

    private SimpleDateFormatPool() {
    }

    public static SimpleDateFormat get(String pattern) {
        return POOL.get().computeIfAbsent(pattern, SimpleDateFormat::new);
    }
}
