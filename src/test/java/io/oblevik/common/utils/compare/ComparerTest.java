/*
 * Checks Comparer.min, which picks the value ranked earliest in the order given to the
 * constructor.
 */
package io.oblevik.common.utils.compare;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ComparerTest {

    enum Status { PUBLISHED, OK, SKIP, WARNING, ERROR }

    /**
     * Rank order is ERROR, WARNING, OK, SKIP; PUBLISHED is left out to test how unlisted values
     * rank.
     */
    private final Comparer<Status> comparer = new Comparer<>(Status.ERROR, Status.WARNING, Status.OK, Status.SKIP);

    @Test
    void returnsTheValueEarliestInTheOrder() {
        // SKIP ranks after OK, so OK wins.
        assertThat(comparer.min(Status.SKIP, Status.OK)).isEqualTo(Status.OK);
        assertThat(comparer.min(Status.OK, Status.WARNING)).isEqualTo(Status.WARNING);
        assertThat(comparer.min(Status.SKIP, Status.ERROR, Status.WARNING)).isEqualTo(Status.ERROR);
        assertThat(comparer.min(Status.WARNING, Status.WARNING)).isEqualTo(Status.WARNING);
    }

    @Test
    void skipsNullsAndRanksUnlistedValuesLast() {
        assertThat(comparer.min(null, Status.OK)).isEqualTo(Status.OK);
        assertThat(comparer.min((Status) null, null)).isNull();
        // PUBLISHED is unlisted and ranks after every listed value, so even SKIP beats it; on its
        // own it is still returned.
        assertThat(comparer.min(Status.PUBLISHED, Status.SKIP)).isEqualTo(Status.SKIP);
        assertThat(comparer.min(Status.PUBLISHED)).isEqualTo(Status.PUBLISHED);
    }
}
