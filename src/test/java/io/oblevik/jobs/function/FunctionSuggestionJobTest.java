/*
 * Checks the editor help: the completion lists that the Suggester groups by variable prefix such
 * as math. or str., and the descriptions of the built-in util functions for a given locale.
 */
package io.oblevik.jobs.function;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.service.function.rhino.suggester.RhinoSuggestion;
import io.oblevik.core.mp.service.function.rhino.suggester.Suggester;
import io.oblevik.core.mp.service.utilFunctionSuggestion.UtilFunctionSuggestionService;
import io.oblevik.runtime.builtin.executor.UtilFunctionSuggestion;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** F3: editor completions per prefix and the util-function help. */
class FunctionSuggestionJobTest extends JobTestSupport {

    @Autowired
    Suggester suggester;
    @Autowired
    UtilFunctionSuggestionService utilFunctionSuggestionService;

    @Test
    void suggestsMembersForEveryScriptVariable() {
        // Each key is a script variable followed by a dot, and each value holds the completions
        // offered after that prefix.
        Map<String, List<RhinoSuggestion>> byPrefix = suggester.getSuggestionsByPrefix();

        assertThat(byPrefix).containsKeys("ctx.", "oblevik.", "log.", "date.", "math.", "str.", "util.", "type.", "domain.");
        // A completion shows its signature, inserts the name up to the opening bracket and
        // describes the return type; methods inherited from Object such as getClass are not
        // offered.
        assertThat(byPrefix.get("math."))
                .anySatisfy(s -> {
                    assertThat(s.getDisplay()).isEqualTo("add(obj, obj)");
                    assertThat(s.getValue()).isEqualTo("add(");
                    assertThat(s.getDescription()).isEqualTo("add(obj, obj) : BigDecimal");
                })
                .noneSatisfy(s -> assertThat(s.getDisplay()).startsWith("getClass"));
        assertThat(byPrefix.get("str.")).extracting(RhinoSuggestion::getDisplay).contains("trim(obj)");
        assertThat(byPrefix.get("ctx.")).isNotEmpty();
    }

    @Test
    void describesEachBuiltInUtilFunction() {
        // The English list holds exactly these five functions in any order, and each must have a
        // non-blank description.
        assertThat(utilFunctionSuggestionService.getUtilFunctionSuggestions(Locale.ENGLISH))
                .extracting(UtilFunctionSuggestion::getName)
                .containsExactlyInAnyOrder("today", "now", "currentYear", "uuid", "ctxValue");
        assertThat(utilFunctionSuggestionService.getUtilFunctionSuggestions(Locale.ENGLISH))
                .allSatisfy(s -> assertThat(s.getDescription()).isNotBlank());
    }
}
