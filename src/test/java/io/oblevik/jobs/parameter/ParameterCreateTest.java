/*
 * Checks ParameterManager.createParameter under profile PARAMS_P1 after signing in. The first test
 * follows a successful create into the work session, the tag service and the cache; the second
 * tries a code and level settings that creation refuses; the third stores a region first and
 * checks that a regional parameter is tied to one of its versions, while a regional dictionary or
 * an unknown region is refused with ImportException.
 */
package io.oblevik.jobs.parameter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.runtime.exception.ImportException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** P1: creating a parameter in the session. */
class ParameterCreateTest extends ParamJobTestBase {

    @Autowired
    TagService tagService;
    @Autowired
    RegionService regionService;

    @Test
    void createsActivatedCachedParameterWithTags() {
        signIn("params-p1", "PARAMS_P1");
        ParameterDto created = parameterManager.createParameter(definition("params.p1.create", "PARAMS_P1_TAG"), "PARAMS_P1");

        // A positive id and a non-blank digest show the parameter was stored and given a digest at
        // creation.
        assertThat(created.getId()).isPositive();
        assertThat(created.getDigest()).isNotBlank();
        // The session records the new parameter with the CREATE operation.
        assertThat(workSessionService.findElement(MpElementType.PARAMETER, created.getId()).getOperation()).isEqualTo(MpOperation.CREATE);
        assertThat(created.getCategoriesNames()).containsExactly("PARAMS_P1_TAG");
        // The tag is found under its lower-case name, while the parameter reports it as it was
        // given.
        assertThat(tagService.get("params_p1_tag")).isPresent();
        assertThat(paramCacheManager.get(created.getId()).getCode()).isEqualTo("params.p1.create");
        assertThat(parameterManager.getCurrentParameter("params.p1.create", "PARAMS_P1").getId()).isEqualTo(created.getId());
    }

    @Test
    void refusesCodeDifferingOnlyInCaseAndBadLevelCode() {
        signIn("params-p1", "PARAMS_P1");
        parameterManager.createParameter(definition("params.p1.case"), "PARAMS_P1");

        // A code that differs only in case from an existing one is refused, and the message names
        // the existing code.
        assertThatThrownBy(() -> parameterManager.createParameter(definition("PARAMS.P1.CASE"), "PARAMS_P1"))
                .hasMessageContaining("params.p1.case");
        ParameterDto bad = definition("params.p1.badlevel");
        // A level code containing a space and "#" is refused, and the message quotes it.
        bad.getInputLevels().get(0).setCode("in 1#");
        assertThatThrownBy(() -> parameterManager.createParameter(bad, "PARAMS_P1"))
                .hasMessageContaining("in 1#");
        ParameterDto self = definition("params.p1.self");
        // An input level whose source points at the parameter itself is refused.
        self.getInputLevels().get(0).setSource("$p params.p1.self");
        assertThatThrownBy(() -> parameterManager.createParameter(self, "PARAMS_P1"))
                .hasMessageContaining("params.p1.self");
        // isDuplicate being false shows the refused self-referencing parameter was not stored.
        assertThat(parameterManager.isDuplicate("params.p1.self")).isFalse();
    }

    @Test
    void regionalParameterGetsRegionVersionButDictionaryMayNot() {
        signIn("params-p1", "PARAMS_P1");
        RegionDto region = new RegionDto("PARAMS_P1_REG");
        region.setProfileCode("PARAMS_P1");
        // The region must exist in the profile before a parameter can refer to it.
        regionService.save(region);

        ParameterDto def = definition("params.p1.regional");
        def.setProfileCode("PARAMS_P1");
        // Only the region code is set; creation resolves it against the stored region.
        def.setRegion(new RegionDto("PARAMS_P1_REG"));
        ParameterDto created = parameterManager.createParameter(def, "PARAMS_P1");
        assertThat(created.getRegionCode()).isEqualTo("PARAMS_P1_REG");
        // Exactly one region version is listed, and it matches the version number recorded on the
        // created parameter.
        assertThat(parameterManager.getRegionVersions("params.p1.regional"))
                .extracting(v -> v.getRegionCode() + "/" + v.getNumber()).containsExactly("PARAMS_P1_REG/" + created.getRegionVersionNumber());

        ParameterDto dict = definition("params.p1.regdict");
        dict.setProfileCode("PARAMS_P1");
        dict.setDictionary(true);
        dict.setRegion(new RegionDto("PARAMS_P1_REG"));
        // A dictionary parameter with a region is refused.
        assertThatThrownBy(() -> parameterManager.createParameter(dict, "PARAMS_P1")).isInstanceOf(ImportException.class);
        ParameterDto elsewhere = definition("params.p1.noregion");
        elsewhere.setProfileCode("PARAMS_P1");
        // A region code that was never saved is refused, and the message names it.
        elsewhere.setRegion(new RegionDto("PARAMS_P1_NOREG"));
        assertThatThrownBy(() -> parameterManager.createParameter(elsewhere, "PARAMS_P1"))
                .isInstanceOf(ImportException.class).hasMessageContaining("PARAMS_P1_NOREG");
    }
}
