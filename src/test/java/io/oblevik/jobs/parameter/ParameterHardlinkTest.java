/*
 * Tests hard links through HardlinkFacade. A borrower linked to an owner reads the owner's rows,
 * and splitting leaves those rows in the borrower. beginEdit on a linked head produces an unlinked
 * session copy that already holds the owner's rows.
 */
package io.oblevik.jobs.parameter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.hardlink.HardlinkFacade;
import io.oblevik.core.mp.service.job.digest.ParamSha1Service;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** P10: hard links set by hand. */
class ParameterHardlinkTest extends ParamJobTestBase {

    @Autowired
    HardlinkFacade hardlinkFacade;
    @Autowired
    ParamSha1Service sha1Service;

    @Test
    void linkSplitAndUnlink() {
        signIn("params-p10", "PARAMS_P10");
        ParameterDto owner = create("params.p10.owner", "PARAMS_P10", row("A", "1"), row("B", "2"));
        ParameterDto borrower = create("params.p10.borrower", "PARAMS_P10");

        // After linking, the borrower's cached DTO points at the owner, and its rows digest equals
        // the owner's even though it was created without rows.
        hardlinkFacade.link(borrower, owner);
        ParameterDto linked = paramCacheManager.get(borrower.getId());
        assertThat(linked.getLinkedParamId()).isEqualTo(owner.getId());
        assertThat(hardlinkFacade.isLinkOwner(owner.getId())).isTrue();
        // This linked, unpublished parameter is not ready for deduplication, whereas the session
        // copy in the next test is.
        assertThat(hardlinkFacade.isDeduplicationReady(linked)).isFalse();
        assertThat(sha1Service.calculateRowsSha1(linked)).isEqualTo(sha1Service.calculateRowsSha1(owner));

        // split is called on the owner. Afterwards the borrower is no longer a link and holds its
        // own A|1 and B|2.
        hardlinkFacade.split(paramCacheManager.get(owner.getId()));
        ParameterDto newOwner = paramCacheManager.get(borrower.getId());
        assertThat(newOwner.isHardLink()).isFalse();
        assertThat(hardlinkFacade.isLinkOwner(owner.getId())).isFalse();
        assertThat(rows(borrower.getId())).containsExactly("A|1", "B|2");

        // Unlinking a parameter that is no longer a link throws IllegalStateException.
        assertThatThrownBy(() -> hardlinkFacade.unlink(newOwner)).isInstanceOf(IllegalStateException.class);
        // The feature flag reads false here, yet the direct calls to link and split above still
        // took effect.
        assertThat(hardlinkFacade.isFeatureEnabled()).isFalse();
    }

    @Test
    void editingLinkedHeadGivesCopyWithOwnersRows() {
        signIn("params-p10", "PARAMS_P10");
        ParameterDto owner = create("params.p10.owner2", "PARAMS_P10", row("A", "1"));
        ParameterDto borrower = create("params.p10.borrower2", "PARAMS_P10");
        publish("PARAMS_P10");
        // Linking here uses the cached heads read after publishing.
        hardlinkFacade.link(paramCacheManager.get(borrower.getId()), paramCacheManager.get(owner.getId()));

        // Editing the published borrower gives a copy that is not a hard link and already holds
        // the owner's row.
        ParameterDto copy = parameterManager.beginEdit("params.p10.borrower2", false, "PARAMS_P10");

        assertThat(copy.isHardLink()).isFalse();
        assertThat(rows(copy.getId())).containsExactly("A|1");
        assertThat(hardlinkFacade.isDeduplicationReady(copy)).isTrue();
    }
}
