/*
 * Checks MppFacadeImpl.conflictReason, taking first the element's own operation and then the
 * operation published meanwhile. In the cases shown, an own CREATE gives ALREADY_EXISTS, and an
 * own UPDATE or DELETE gives MODIFIED unless the published operation is a DELETE. In that case the
 * result is NO_LONGER_AVAILABLE.
 */
package io.oblevik.core.mp.facade;

import io.oblevik.core.mp.api.dto.worksession.ConflictReason;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MppFacadeImplTest {

    @Test
    void elementPublishedMeanwhileConflictsByOwnOperation() {
        assertThat(MppFacadeImpl.conflictReason(MpOperation.CREATE, MpOperation.CREATE)).isEqualTo(ConflictReason.ALREADY_EXISTS);
        assertThat(MppFacadeImpl.conflictReason(MpOperation.CREATE, MpOperation.UPDATE)).isEqualTo(ConflictReason.ALREADY_EXISTS);
        assertThat(MppFacadeImpl.conflictReason(MpOperation.UPDATE, MpOperation.UPDATE)).isEqualTo(ConflictReason.MODIFIED);
        assertThat(MppFacadeImpl.conflictReason(MpOperation.DELETE, MpOperation.CREATE)).isEqualTo(ConflictReason.MODIFIED);
    }

    @Test
    void elementDeletedMeanwhileIsGoneUnlessCreatedAgain() {
        assertThat(MppFacadeImpl.conflictReason(MpOperation.UPDATE, MpOperation.DELETE)).isEqualTo(ConflictReason.NO_LONGER_AVAILABLE);
        assertThat(MppFacadeImpl.conflictReason(MpOperation.DELETE, MpOperation.DELETE)).isEqualTo(ConflictReason.NO_LONGER_AVAILABLE);
        // Creating an element that was deleted meanwhile is no conflict, so null is returned.
        assertThat(MppFacadeImpl.conflictReason(MpOperation.CREATE, MpOperation.DELETE)).isNull();
    }
}
