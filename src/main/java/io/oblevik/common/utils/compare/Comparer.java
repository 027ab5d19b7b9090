package io.oblevik.common.utils.compare;

import java.util.Arrays;
import java.util.List;

/**
 * Ranks values by a fixed order given from the worst to the best.
 *
 * @param <T> type of the ranked values (usually an enum)
 */
public class Comparer<T> {

    private final List<T> orderFromWorstToBest;

    @SafeVarargs
    public Comparer(T... orderFromWorstToBest) {
        this.orderFromWorstToBest = List.copyOf(Arrays.asList(orderFromWorstToBest));
    }

    /**
     * Returns the worst of the values, the one placed earliest in the order. Null values are skipped
     * and a value missing from the order ranks after every listed one; null when all are null.
     */
    @SafeVarargs
    public final T min(T... values) {
        T worst = null;
        int worstRank = Integer.MAX_VALUE;
        for (T value : values) {
            if (value == null) {
                continue;
            }
            int rank = rank(value);
            if (worst == null || rank < worstRank) {
                worst = value;
                worstRank = rank;
            }
        }
        return worst;
    }

    private int rank(T value) {
        int index = orderFromWorstToBest.indexOf(value);
        return index < 0 ? orderFromWorstToBest.size() : index;
    }
}
