/*
 * Immutable value holding an ORDER BY fragment for parameter entry queries, produced by the nested
 * builder. The builder's build gives an empty clause for no ordering. byLevel or bySHA1Code start
 * an Ordered chain that records columns and directions in call order and renders them on build.
 * Equality and hashing depend only on the clause text, and toString returns it unchanged.
 */
package io.oblevik.core.mp.dao.parameter.entry;

import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParameterEntryOrder {

    /**
     * Either empty or a string beginning with " order by ", ready to be appended to a query.
     */
    private final String orderByClause;

    private ParameterEntryOrder(@NotNull String orderByClause) {
        this.orderByClause = orderByClause;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParameterEntryOrder that = (ParameterEntryOrder) o;
        return Objects.equals(orderByClause, that.orderByClause);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderByClause);
    }

    @Override
    public String toString() {
        return orderByClause;
    }

    public static class ParameterEntryOrderBuilder {

        /**
         * Highest level number that byLevel accepts; levels run from 1 to this value.
         */
        static final int LAST_ORDERED_LEVEL = 8;
        private static final Logger LOG = LoggerFactory.getLogger(ParameterEntryOrderBuilder.class);

        public Ordered byLevel(int level) {
            return new Ordered().byLevel(level);
        }

        Ordered bySHA1Code() {
            return new Ordered().bySHA1Code();
        }

        /**
         * An order clause that instructs the query not to provide any particular order.
         *
         * @return an order clause that instructs the query not to provide any particular order.
         */
        public ParameterEntryOrder build() {
            return new ParameterEntryOrder("");
        }

        public class Ordered {

            /**
             * Map keys are column selectors (0 for id, 1 to 8 for levels, 9 for sha1Code), so none
             * collide, and the map values are the sort directions.
             */
            private static final int BY_ID = 0;
            private static final int SORT_ASC = 1;
            private static final int SORT_DESC = -1;
            private static final int BY_SHA1_CODE = 9;

            /**
             * The LinkedHashMap keeps the order in which columns were first added. Putting an
             * existing key again changes only its direction, not its position.
             */
            private Map<Integer, Integer> sortDirectionsByColumn = new LinkedHashMap<>();
            /**
             * Records which column descending() flips. byId does not update it, so calling
             * descending after byId flips the column added before id.
             */
            private int lastModified;

            private Ordered() {
            }

            public Ordered byLevel(int level) {
                // Levels outside 1 to 8 are logged and rejected with an exception, leaving the map
                // unchanged.
                if (level < 1 || level > LAST_ORDERED_LEVEL) {
                    LOG.error("Attempt to construct parameter entry ordering clause for level {} - supported levels are 1 ... {}", level, LAST_ORDERED_LEVEL);
                    throw new IndexOutOfBoundsException("Parameters can be ordered by levels from 1 to 8");
                }
                sortDirectionsByColumn.put(level, SORT_ASC);
                lastModified = level;
                return this;
            }

            public Ordered bySHA1Code() {
                sortDirectionsByColumn.put(BY_SHA1_CODE, SORT_ASC);
                lastModified = BY_SHA1_CODE;
                return this;
            }

            public Ordered descending() {
                sortDirectionsByColumn.put(lastModified, SORT_DESC);
                return this;
            }

            public Ordered byId() {
                sortDirectionsByColumn.put(BY_ID, SORT_ASC);
                return this;
            }

            public ParameterEntryOrder build() {
                return new ParameterEntryOrder(getOrderByClause());
            }

            /**
             * Example: byLevel(2).descending().byLevel(1).byId() renders " order by level2 desc,
             * level1, id".
             */
            private String getOrderByClause() {
                return sortDirectionsByColumn.keySet().stream()
                        .map(this::getOrderingClause)
                        .collect(Collectors.joining(", ", " order by ", ""));
            }

            private String getOrderingClause(int column) {
                StringBuilder sb = new StringBuilder();
                if (column == BY_SHA1_CODE) {
                    sb.append("sha1Code");
                } else if (column == BY_ID) {
                    sb.append("id");
                } else {
                    sb.append("level").append(column);
                }
                // The stored Integer is unboxed and compared with -1; any other value leaves the
                // column ascending.
                if (sortDirectionsByColumn.get(column) == SORT_DESC) {
                    sb.append(" desc");
                }
                return sb.toString();
            }

        }
    }

}
