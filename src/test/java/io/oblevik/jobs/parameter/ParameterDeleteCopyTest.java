/*
 * Tests that drive ParameterManager, the work-session service and the import facade through
 * deleting, restoring, copying, cloning and fetching parameters from history. The outcome is
 * checked through the session's element records and the current-parameter lookup. Each test signs
 * in with its own user and profile code and builds parameters under distinct codes. Most tests
 * publish before acting, so later operations apply to a head rather than to a session draft. In
 * the session, findElement returning null means the parameter has no pending operation, and an
 * element with operation DELETE means a deletion is queued.
 */
package io.oblevik.jobs.parameter;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.imports.parameter.ParameterImportFacade;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** P6 (delete / restore) and P7 (copy, clone, fetch from history). */
class ParameterDeleteCopyTest extends ParamJobTestBase {

    /**
     * Import facade, used only for its bulk deleteParameters call in bulkDeleteByCodes.
     */
    @Autowired
    ParameterImportFacade parameterImportFacade;

    @Test
    void markToDeleteThenRevert() {
        signIn("params-p6", "PARAMS_P6");
        ParameterDto head = create("params.p6.delete", "PARAMS_P6", row("A", "1"));
        publish("PARAMS_P6");

        // Marking the published head does not remove it. It records a DELETE element in the
        // session, and while that element exists the current-parameter lookup for the code returns
        // null.
        parameterManager.markParameterToDelete(head.getId(), "PARAMS_P6");
        assertThat(workSessionService.findElement(MpElementType.PARAMETER, head.getId()).getOperation())
                .isEqualTo(MpOperation.DELETE);
        assertThat(parameterManager.getCurrentParameter("params.p6.delete", "PARAMS_P6")).isNull();

        // Reverting drops the session element entirely, so the lookup resolves again to the same
        // head id rather than to a new copy.
        parameterManager.revertParameterDelete(head.getId(), "PARAMS_P6");
        assertThat(workSessionService.findElement(MpElementType.PARAMETER, head.getId())).isNull();
        assertThat(parameterManager.getCurrentParameter("params.p6.delete", "PARAMS_P6").getId()).isEqualTo(head.getId());
    }

    @Test
    void deletingParameterCreatedInSessionRevertsIt() {
        signIn("params-p6", "PARAMS_P6");
        ParameterDto created = create("params.p6.created", "PARAMS_P6");

        // This parameter was created in this session and never published. Deleting it therefore
        // leaves no DELETE element: the asserts below show the creation is undone, with no element
        // and no current parameter left.
        parameterManager.markParameterToDeleteConsideringAliases(Set.of("params.p6.created"), "PARAMS_P6");

        assertThat(workSessionService.findElement(MpElementType.PARAMETER, created.getId())).isNull();
        assertThat(parameterManager.getCurrentParameter("params.p6.created", "PARAMS_P6")).isNull();
    }

    @Test
    void bulkDeleteByCodes() {
        signIn("params-p6b", "PARAMS_P6B");
        ParameterDto keep = create("params.p6b.keep", "PARAMS_P6B");
        ParameterDto drop = create("params.p6b.drop", "PARAMS_P6B");
        publish("PARAMS_P6B");

        // Only the listed code is deleted. One result comes back, the dropped parameter gets a
        // DELETE element, and the kept one, published alongside it, has no session element.
        var results = parameterImportFacade.deleteParameters(Set.of("params.p6b.drop"), true, "PARAMS_P6B");

        assertThat(results).hasSize(1);
        assertThat(workSessionService.findElement(MpElementType.PARAMETER, drop.getId()).getOperation())
                .isEqualTo(MpOperation.DELETE);
        assertThat(workSessionService.findElement(MpElementType.PARAMETER, keep.getId())).isNull();
    }

    @Test
    void copyAndClone() {
        signIn("params-p7", "PARAMS_P7");
        ParameterDto src = create("params.p7.src", "PARAMS_P7", row("A", "1"), row("B", "2"));
        publish("PARAMS_P7");

        // cloneParameter takes the source DTO itself and a definition with a different code. The
        // clone carries the source rows in their order.
        ParameterDto clone = parameterManager.cloneParameter(definition("params.p7.clone"), src, null, "PARAMS_P7");
        assertThat(clone.getCode()).isEqualTo("params.p7.clone");
        assertThat(rows(clone.getId())).containsExactly("A|1", "B|2");

        ParameterDto def = definition("params.p7.src");
        def.setDescription("copied");
        // copyParameter instead takes the source id, and here it reuses the source code. The
        // description from the definition wins, and the rows are copied in order, A|1 then B|2.
        ParameterDto copy = parameterManager.copyParameter(def, src.getId(), null, "PARAMS_P7");
        assertThat(copy.getCode()).isEqualTo("params.p7.src");
        assertThat(copy.getDescription()).isEqualTo("copied");
        assertThat(rows(copy.getId())).containsExactly("A|1", "B|2");
    }

    @Test
    void fetchFromHistoryBringsBackOlderVersion() {
        signIn("params-p7", "PARAMS_P7");
        ParameterDto first = create("params.p7.history", "PARAMS_P7", row("A", "1"));
        publish("PARAMS_P7");
        // beginEdit opens a session copy of the head. Emptying its rows and publishing makes that
        // copy the new head, so the first version stops being head.
        ParameterDto second = parameterManager.beginEdit("params.p7.history", false, "PARAMS_P7");
        crudService.truncateRows(second.getId());
        publish("PARAMS_P7");
        assertThat(paramCacheManager.get(first.getId()).isHead()).isFalse();

        // Fetching the old version creates a third parameter rather than reviving either existing
        // id. It carries the first version's single row and becomes the current parameter for the
        // code.
        ParameterDto restored = parameterManager.fetchFromHistory(first.getId(), null, "PARAMS_P7");

        assertThat(restored.getId()).isNotIn(first.getId(), second.getId());
        assertThat(rows(restored.getId())).containsExactly("A|1");
        assertThat(parameterManager.getCurrentParameter("params.p7.history", "PARAMS_P7").getId()).isEqualTo(restored.getId());
    }

    @Test
    void deletingMasterTakesItsAliasAlong() {
        signIn("params-p6c", "PARAMS_P6C");
        ParameterDto master = create("params.p6c.master", "PARAMS_P6C", row("A", "1"));
        ParameterDto aliasDef = definition("params.p6c.alias");
        // An alias is a definition flagged as slave that names its master by code.
        aliasDef.setSlave(true);
        aliasDef.setMasterName("params.p6c.master");
        ParameterDto alias = parameterManager.createParameter(aliasDef, "PARAMS_P6C");
        publish("PARAMS_P6C");

        // Only the master's code is passed, yet the alias gets its own DELETE element too. Both
        // elements share the same non-null group id.
        parameterManager.markParameterToDeleteConsideringAliases(Set.of("params.p6c.master"), "PARAMS_P6C");

        var masterElement = workSessionService.findElement(MpElementType.PARAMETER, master.getId());
        var aliasElement = workSessionService.findElement(MpElementType.PARAMETER, alias.getId());
        assertThat(masterElement.getOperation()).isEqualTo(MpOperation.DELETE);
        assertThat(aliasElement.getOperation()).isEqualTo(MpOperation.DELETE);
        assertThat(aliasElement.getGroupId()).isNotNull().isEqualTo(masterElement.getGroupId());
    }
}
