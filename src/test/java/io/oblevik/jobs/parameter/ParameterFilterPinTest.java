/*
 * Tests saved parameter filters, or pins. ParameterFilterFacade serializes a filter to JSON,
 * ParameterFilterService saves it as a personal or global pin, and the pins are read back per
 * signed-in user. The class extends JobTestSupport directly and creates no parameter, so the pins
 * only name a parameter code. Renaming that code through updateParametrizationPinName rewrites
 * both the pin's name and the parameter name inside its stored JSON.
 */
package io.oblevik.jobs.parameter;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.ParameterFilterDto;
import io.oblevik.core.mp.service.parameter.ParameterFilterService;
import io.oblevik.core.parameter.filter.ParameterFilterFacade;
import io.oblevik.core.parameter.filter.ParameterFilters;
import io.oblevik.core.parameter.filter.json.LevelInfo;
import io.oblevik.core.parameter.filter.json.LevelValue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** P5: saved matrix filters (pins). */
class ParameterFilterPinTest extends JobTestSupport {

    @Autowired
    ParameterFilterService filterService;
    @Autowired
    ParameterFilterFacade filterFacade;

    /**
     * Builds an unsaved pin with the fixed description d. The global flag decides whether other
     * users see it.
     */
    ParameterFilterDto pin(String name, String filter, boolean global) {
        ParameterFilterDto dto = new ParameterFilterDto();
        dto.setName(name);
        dto.setDescription("d");
        dto.setFilter(filter);
        dto.setGlobal(global);
        return dto;
    }

    @Test
    void savedPinsPerUserOrGlobalFollowRename() {
        signIn("params-p5a", "PARAMS_P5");
        String json = filterFacade.serialize("params.p5.rate", List.of(new LevelValue(new LevelInfo("in1", 0, "string"), "params.p5.rates")));
        // save returns the new pin's id, which is used below to find the pin again.
        Integer mine = filterService.save(pin("params.p5.rate", json, false));
        Integer global = filterService.save(pin("params.p5.global", json, true));
        assertThat(filterService.getAllFilters()).extracting(ParameterFilterDto::getId).contains(mine, global);

        signIn("params-p5b", "PARAMS_P5");
        // A second user sees the global pin but not the first user's personal one.
        assertThat(filterService.getAllFilters()).extracting(ParameterFilterDto::getId).contains(global).doesNotContain(mine);

        // The rename runs while the second user is signed in, yet the first user's pin is renamed.
        // The rename is therefore not limited to the caller's own pins.
        filterService.updateParametrizationPinName("params.p5.rate", "params.p5.base");
        signIn("params-p5a", "PARAMS_P5");
        ParameterFilterDto renamed = filterService.getAllFilters().stream().filter(f -> f.getId().equals(mine)).findFirst().orElseThrow();
        assertThat(renamed.getName()).isEqualTo("params.p5.base");
        // The level values survive the rewrite unchanged; only the parameter name moves to the new
        // code.
        ParameterFilters read = filterFacade.deserialize(renamed.getFilter());
        assertThat(read.getSingleParameter().getParameterName()).isEqualTo("params.p5.base");
        assertThat(read.getSingleParameter().getLevelValues())
                .containsExactly(new LevelValue(new LevelInfo("in1", 0, "string"), "params.p5.rates"));
        assertThat(renamed.getType()).isEqualTo(ParameterFilterDto.FilterType.PARAMETER);

        // Deleting takes the DTO read back, and the id then disappears from the list.
        filterService.delete(renamed);
        assertThat(filterService.getAllFilters()).extracting(ParameterFilterDto::getId).doesNotContain(mine);
    }
}
