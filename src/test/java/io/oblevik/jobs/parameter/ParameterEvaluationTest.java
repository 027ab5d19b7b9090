/*
 * Defines a parameter with one integer input level matched by between and one number output level,
 * then fills two range rows and publishes. Values are then read through MpService.get for contexts
 * that carry an age.
 */
package io.oblevik.jobs.parameter;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The README's example: a published parameter with a range level is evaluated through MpService
 * for a context.
 */
class ParameterEvaluationTest extends ParamJobTestBase {

    @Autowired
    private MpService mpService;

    @Test
    void publishedParameterIsEvaluatedForContext() {
        signIn("evalUser", "EVALPROF");
        ParameterDto definition = new ParameterDto();
        definition.setCode("discount");
        definition.setLabel("discount");
        definition.addInputLevel(new InputLevelDto.Builder(0, "age", "age", "integer", null)
                .withProperty("age").withMatcher("between").build());
        definition.addOutputLevel(new OutputLevelDto.Builder(0, "rate", "rate", "number", null).build());
        ParameterDto parameter = parameterManager.createParameter(definition, "EVALPROF");
        // Rows 18~41 and 41~100 meet at the value 41.
        crudService.addRows(parameter.getId(), List.of(row("18~41", "0.1"), row("41~100", "0.2")));
        publish("EVALPROF");

        // The context supplies age 30 under the property name the input level reads.
        ParamValue value = mpService.get("discount", "EVALPROF", new OblevikContext().set("age", 30));

        // Age 30 falls in 18~41, so the rate 0.1 is read from the first returned row at output
        // column 0. isEqualByComparingTo ignores BigDecimal scale.
        assertThat(value.rows().get(0).getBigDecimal(0)).isEqualByComparingTo(new BigDecimal("0.1"));
        // the rows meet: 40 falls in the first, 99 in the second
        assertThat(mpService.get("discount", "EVALPROF", new OblevikContext().set("age", 40)).rows().get(0).getBigDecimal(0))
                .isEqualByComparingTo(new BigDecimal("0.1"));
        assertThat(mpService.get("discount", "EVALPROF", new OblevikContext().set("age", 99)).rows().get(0).getBigDecimal(0))
                .isEqualByComparingTo(new BigDecimal("0.2"));
    }
}
