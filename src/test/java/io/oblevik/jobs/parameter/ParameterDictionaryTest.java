/*
 * Creates a parameter flagged as a dictionary, a parameter whose input level type names that
 * dictionary, and a plain parameter. It then checks the DictionaryService lookups and
 * ParameterManager.isDictionary against them.
 */
package io.oblevik.jobs.parameter;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.DictionaryService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** P8: dictionaries and who uses them. */
class ParameterDictionaryTest extends ParamJobTestBase {

    @Autowired
    DictionaryService dictionaryService;

    @Test
    void dictionaryValuesAndUsages() {
        signIn("params-p8", "PARAMS_P8");
        ParameterDto dict = definition("params.p8.colors");
        dict.setDictionary(true);
        dict = parameterManager.createParameter(dict, null); // looked up by code alone, so a global parameter
        // RED appears in two rows, yet the expected dictionary holds only RED and BLUE. Repeated
        // first-level values therefore collapse, and the output column plays no part in the
        // dictionary.
        crudService.addRows(dict.getId(), List.of(row("RED", "1"), row("BLUE", "2"), row("RED", "3")));
        ParameterDto user = definition("params.p8.user");
        // Setting the input level's type to the dictionary code is what makes this parameter
        // appear as a user of the dictionary.
        user.getInputLevels().get(0).setType("params.p8.colors");
        parameterManager.createParameter(user, "PARAMS_P8");
        ParameterDto plain = create("params.p8.plain", "PARAMS_P8", row("A", "1"));

        assertThat(dictionaryService.findDictionary("params.p8.colors"))
                .isEqualTo(new Dictionary("params.p8.colors", java.util.Set.of("RED", "BLUE")));
        assertThat(dictionaryService.findDictionary("params.p8.plain")).isNull();
        assertThat(dictionaryService.findParametersWhichUsesDictionary("params.p8.colors")).containsExactly("params.p8.user");
        assertThat(dictionaryService.findAllDictionariesCodes()).contains("params.p8.colors").doesNotContain("params.p8.plain");
        assertThat(dictionaryService.findAllDictionaries())
                .contains(new Dictionary("params.p8.colors", java.util.Set.of("RED", "BLUE")));
        // isDictionary is true when any id in the list is a dictionary: plain plus dictionary
        // gives true, plain alone gives false.
        assertThat(parameterManager.isDictionary(List.of(plain.getId(), dict.getId()))).isTrue();
        assertThat(parameterManager.isDictionary(List.of(plain.getId()))).isFalse();
    }
}
