/*
 * Exercises tag management through TagService and the tag services for parameters and functions.
 * Names are stored trimmed and upper-cased but found case-insensitively. modify reports whether
 * anything changed. remove hides a tag from name lookup until it is activated again.
 * saveTagsIfNecessary reuses existing and repeated names. A profile's default tag is applied as a
 * parameter or function filter according to the profile's flags. Renaming a tag changes the digest
 * of a published parameter that uses it. The tag helper builds unsaved tags whose description is
 * derived from the name.
 */
package io.oblevik.jobs.tag;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.job.digest.ParamSha1Service;
import io.oblevik.core.mp.service.tag.TagAccessChecker;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.mp.service.tag.function.FunctionTagService;
import io.oblevik.core.mp.service.tag.param.ParamTagService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.mp.watcher.ParamWatcher;
import io.oblevik.runtime.function.FunctionType;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Tg1: managing tags. */
class TagManagementTest extends JobTestSupport {

    @Autowired
    TagService tagService;
    @Autowired
    TagAccessChecker tagAccessChecker;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    ParamSha1Service sha1Service;
    @Autowired
    ParamTagService paramTagService;
    @Autowired
    MppFacade mppFacade;
    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    ParamWatcher paramWatcher;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    MpService mpService;
    @Autowired
    FunctionTagService functionTagService;

    /**
     * Builds an unsaved tag with no id, whose description is "d " followed by the name exactly as
     * given; saveTagsIfNecessaryReusesAndCreates checks that derived description.
     */
    static TagDto tag(String name) {
        TagDto t = new TagDto();
        t.setName(name);
        t.setDescription("d " + name);
        return t;
    }

    @Test
    void addModifyRemoveAndActivate() {
        signIn("tags-tg1", "TAGS_TG1");
        // Name with surrounding spaces and lower case; the next assertion reads it back as
        // "TAGS_TG1_A".
        TagDto t = tag("  tags_tg1_a ");
        tagService.add(t);
        assertThat(t.getId()).isNotNull();
        assertThat(tagService.get(t.getId()).orElseThrow().getName()).isEqualTo("TAGS_TG1_A");

        TagDto edit = tagService.get(t.getId()).orElseThrow();
        edit.setName("tags_tg1_b");
        assertThat(tagService.modify(edit)).isTrue();
        assertThat(tagService.get("TAGS_TG1_B")).isPresent();
        // Saving an unchanged copy returns false.
        assertThat(tagService.modify(tagService.get(t.getId()).orElseThrow())).isFalse();

        tagService.remove(t.getId());
        // After remove, lookup by name finds nothing, yet the tag is reported as unused and can be
        // activated, after which a lower-case lookup finds it again.
        assertThat(tagService.get("TAGS_TG1_B")).isEmpty();
        assertThat(tagService.isTagNotUsed(t.getId())).isTrue();
        tagService.activate(t.getId());
        assertThat(tagService.get("tags_tg1_b")).isPresent();
    }

    @Test
    void saveTagsIfNecessaryReusesAndCreates() {
        signIn("tags-tg1", "TAGS_TG1");
        TagDto existing = tag("TAGS_TG1_C");
        tagService.add(existing);

        // Three names: one existing and one new name given twice. Result ids: the existing tag's
        // id, then the same new id twice, so the repeat creates nothing.
        List<TagDto> saved = tagService.saveTagsIfNecessary(List.of(tag("TAGS_TG1_C"), tag("TAGS_TG1_D"), tag("TAGS_TG1_D")));

        assertThat(saved).extracting(TagDto::getId).containsExactly(existing.getId(), saved.get(1).getId(), saved.get(1).getId());
        assertThat(tagService.get("tags_tg1_d").orElseThrow().getDescription()).isEqualTo("d TAGS_TG1_D");
    }

    @Test
    void profileDefaultTagAndItsFilterFlags() {
        // The profile names "TAGS_TG1_DEFAULT" as its default tag; the flags given here make that
        // tag filter parameters but not functions, as the assertions below show.
        profileService.save(new DomainProfileDto("TAGS_TG1_DEF", "d", 0, "TAGS_TG1_DEFAULT", true, false, false, true, false, false));
        signIn("tags-tg1", "TAGS_TG1_DEF");
        tagService.add(tag("TAGS_TG1_DEFAULT"));

        assertThat(tagService.findDefaultTagForProfile("TAGS_TG1_DEF")).map(TagDto::getName).contains("TAGS_TG1_DEFAULT");
        assertThat(tagService.findDefaultTagToFilterParameters("TAGS_TG1_DEF")).map(TagDto::getName).contains("TAGS_TG1_DEFAULT");
        assertThat(tagService.findDefaultTagToFilterFunctions("TAGS_TG1_DEF")).isEmpty();
        assertThat(tagAccessChecker.canUseTagForNewParameterInProfile("TAGS_TG1_DEF")).isTrue();
        // "TAGS_TG1" was created without these flags, so it neither filters parameters by tag nor
        // has a default tag.
        assertThat(tagAccessChecker.canFilterParametersByTagInProfile("TAGS_TG1")).isFalse();
        assertThat(tagService.findDefaultTagForProfile("TAGS_TG1")).isEmpty();
    }

    @Test
    void changedTagTouchesHeadParameterAndRevertReactivatesIt() {
        signIn("tags-tg1", "TAGS_TG1");
        ParameterDto def = new ParameterDto();
        def.setCode("tags.tg1.param");
        def.setLabel("tags.tg1.param");
        def.addInputLevel(new InputLevelDto.Builder(0, "in1", "in1", "string", null).withProperty("x").build());
        def.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "number", null).build());
        // The category tag does not exist before this call; createParameter stores it, and it is
        // then found under its upper-cased name.
        def.addCategory(tag("tags_tg1_used"));
        ParameterDto p = parameterManager.createParameter(def, "TAGS_TG1");
        // Publishing and running the watcher make the parameter the head whose digest is compared
        // after the rename.
        mppFacade.publishWorkSession("TAGS_TG1", workSessionService.getWorkSessionId(), null);
        paramWatcher.watch();
        TagDto used = tagService.get("TAGS_TG1_USED").orElseThrow();
        assertThat(tagService.isTagNotUsed(used.getId())).isFalse();
        String digestBefore = sha1Service.getParamSha1(p.getId()).getSha1();

        used.setName("tags_tg1_renamed");
        assertThat(tagService.modify(used)).isTrue();
        assertThat(tagService.get(used.getId()).orElseThrow().getName()).isEqualTo("TAGS_TG1_RENAMED");
        assertThat(sha1Service.getParamSha1(p.getId()).getSha1()).isNotEqualTo(digestBefore);

        // After the tag is removed, activating through the parameter, re-read with
        // getFreshParameter, makes the renamed tag findable by name again.
        tagService.remove(used.getId());
        paramTagService.activate(parameterManager.getFreshParameter(p.getId()));
        assertThat(tagService.get("TAGS_TG1_RENAMED")).isPresent();
    }

    @Test
    void removedTagOfFunctionIsReactivated() {
        signIn("tags-tg1", "TAGS_TG1");
        TagDto t = tag("TAGS_TG1_FUN");
        tagService.add(t);
        FunctionDto f = new FunctionDto(0, "tags_tg1_fun", FunctionType.RHINO.code());
        RhinoFunctionDto impl = new RhinoFunctionDto("tags_tg1_fun");
        impl.setBody("return 1;");
        f.setImpl(impl);
        f.setProfileCode("TAGS_TG1");
        f.addCategories(Set.of(tagService.get(t.getId()).orElseThrow()));
        int id = functionManager.createOrUpdateFunction(f, "TAGS_TG1");

        tagService.remove(t.getId());
        FunctionDto stored = mpService.getFunctionDefinitionFromDB(id);
        // The removed tag stays on the stored function but is marked inactive; activating via the
        // function revives it.
        assertThat(stored.getCategories()).extracting(TagDto::isActive).containsExactly(false);
        functionTagService.activate(stored);

        assertThat(tagService.get("TAGS_TG1_FUN")).isPresent();
    }
}
