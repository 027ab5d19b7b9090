/*
 * Tests definition edits inside a work session. beginEdit opens a session copy of a published
 * head, and updateParameterDefinition saves changes made to that copy. changeCode renames by
 * producing a new parameter and queuing the old one for deletion. updateAliasesLevels and renaming
 * carry master changes into aliases. Edits are made on session copies, and
 * updateParameterDefinition on a head taken straight from the cache is refused.
 */
package io.oblevik.jobs.parameter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.service.parameter.level.ParameterLevelHolder;

import java.util.List;

import org.junit.jupiter.api.Test;

/** P2: editing a parameter's definition in the session. */
class ParameterEditTest extends ParamJobTestBase {

    @Test
    void beginEditCopiesRowsThenAddedLevelRelaysThem() {
        signIn("params-p2", "PARAMS_P2");
        ParameterDto head = create("params.p2.edit", "PARAMS_P2", row("A", "1"), row("B", "2"));
        publish("PARAMS_P2");

        ParameterDto copy = parameterManager.beginEdit("params.p2.edit", false, "PARAMS_P2").copy(); // the editor works on a copy, not the cached instance
        assertThat(copy.getId()).isNotEqualTo(head.getId());
        // A second beginEdit for the same code returns the copy already open in the session
        // instead of making another.
        assertThat(parameterManager.beginEdit("params.p2.edit", false, "PARAMS_P2").getId()).isEqualTo(copy.getId());
        assertThat(rows(copy.getId())).containsExactly("A|1", "B|2");
        // The session element records the head as the base the copy was made from.
        assertThat(workSessionService.findElement(MpElementType.PARAMETER, copy.getId()).getBaseElementId())
                .isEqualTo(head.getId());

        InputLevelDto added = new InputLevelDto.Builder(0, "in2", "in2", "string", null).withProperty("channel").build();
        // The new level gets a temporary id before it is added. ParameterLevelHolder in
        // masterLevelChangeReachesAlias likewise pairs each level's id with its temporary id.
        added.setNewTmpId();
        copy.getInputLevels().add(added);
        copy.setDescription("with channel");
        ParameterDto updated = parameterManager.updateParameterDefinition(copy, "PARAMS_P2");

        assertThat(updated.getInputLevelCount()).isEqualTo(2);
        assertThat(updated.getDescription()).isEqualTo("with channel");
        // Existing rows gain an empty value for the new level, placed after the old input and
        // before the output, so A|1 becomes A||1.
        assertThat(rows(updated.getId())).containsExactly("A||1", "B||2");
    }

    @Test
    void changeCodeMovesRowsAndMarksOldForDeletion() {
        signIn("params-p2", "PARAMS_P2");
        ParameterDto head = create("params.p2.rename", "PARAMS_P2", row("A", "1"));
        publish("PARAMS_P2");

        // The new code is passed with surrounding spaces, and the result shows they are trimmed to
        // params.p2.renamed.
        ParameterDto renamed = parameterManager.changeCode("params.p2.rename", " params.p2.renamed ", null, "PARAMS_P2");

        assertThat(renamed.getCode()).isEqualTo("params.p2.renamed");
        assertThat(rows(renamed.getId())).containsExactly("A|1");
        // The old head stays in place with a DELETE element, while the rows now belong to the
        // renamed parameter.
        assertThat(workSessionService.findElement(MpElementType.PARAMETER, head.getId()).getOperation())
                .isEqualTo(MpOperation.DELETE);
        // The target code trims to the current code, so the rename is rejected with
        // IllegalArgumentException.
        assertThatThrownBy(() -> parameterManager.changeCode("params.p2.renamed", "params.p2.renamed ", null, "PARAMS_P2"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void updateOfParameterOutsideSessionIsRefused() {
        signIn("params-p2", "PARAMS_P2");
        ParameterDto head = create("params.p2.nosession", "PARAMS_P2");
        publish("PARAMS_P2");

        // The cached head is edited directly, with no beginEdit, so it is not a session copy.
        ParameterDto edited = paramCacheManager.get(head.getId());
        edited.setDescription("x");
        // Both the manager and the CRUD service refuse the edit. The manager's message contains
        // the head id, and the stored description stays null.
        assertThatThrownBy(() -> parameterManager.updateParameterDefinition(edited, "PARAMS_P2"))
                .hasMessageContaining(String.valueOf(head.getId()));
        assertThatThrownBy(() -> crudService.updateParameterDefinition(edited)).isInstanceOf(RuntimeException.class);
        assertThat(parameterManager.getFreshParameter(head.getId()).getDescription()).isNull();
    }

    @Test
    void masterLevelChangeReachesAlias() {
        signIn("params-p2", "PARAMS_P2");
        ParameterDto master = create("params.p2.master", "PARAMS_P2", row("A", "1"));
        ParameterDto alias = definition("params.p2.alias");
        alias.setSlave(true);
        alias.setMasterName("params.p2.master");
        parameterManager.createParameter(alias, "PARAMS_P2");
        publish("PARAMS_P2");

        // Before any edit, the master's version already lists the alias by code.
        assertThat(parameterManager.getAliasesInMasterVersion(paramCacheManager.get(master.getId())))
                .extracting(ParameterDto::getCode).containsExactly("params.p2.alias");

        ParameterDto copy = parameterManager.beginEdit("params.p2.master", false, "PARAMS_P2").copy();
        // The master's levels are captured before the change as id, temporary id and code. This
        // snapshot is passed to updateAliasesLevels together with the updated master.
        List<ParameterLevelHolder> before = copy.getAllLevels().stream()
                .map(l -> ParameterLevelHolder.createHolder(l.getId(), l.getNewTmpId(), l.getCode())).toList();
        copy.getInputLevels().get(0).setCode("prod");
        ParameterDto updated = parameterManager.updateParameterDefinition(copy, "PARAMS_P2");
        // updateAliasesLevels is a separate call from updateParameterDefinition. After it, the
        // alias takes the renamed input level code prod and belongs to the current session.
        parameterManager.updateAliasesLevels(updated, before, "PARAMS_P2");

        ParameterDto aliasNow = parameterManager.getCurrentParameter("params.p2.alias", "PARAMS_P2");
        assertThat(aliasNow.getSessionId()).isEqualTo(workSessionService.getWorkSessionId());
        assertThat(aliasNow.getInputLevels()).extracting(l -> l.getCode()).containsExactly("prod");
    }

    @Test
    void renamingMasterRenamesItInAlias() {
        signIn("params-p2", "PARAMS_P2");
        create("params.p2.m", "PARAMS_P2", row("A", "1"));
        ParameterDto alias = definition("params.p2.m.alias");
        alias.setSlave(true);
        alias.setMasterName("params.p2.m");
        parameterManager.createParameter(alias, "PARAMS_P2");
        publish("PARAMS_P2");

        // Renaming the master rewrites the alias's master name, and the old code no longer
        // resolves to a current parameter.
        parameterManager.changeCode("params.p2.m", "params.p2.m2", null, "PARAMS_P2");

        assertThat(parameterManager.getCurrentParameter("params.p2.m.alias", "PARAMS_P2").getMasterName()).isEqualTo("params.p2.m2");
        assertThat(parameterManager.getCurrentParameter("params.p2.m", "PARAMS_P2")).isNull();
    }
}
