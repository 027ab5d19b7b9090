/*
 * Exercises a validator that checks one row of raw string values against a parameter definition.
 * It goes position by position over the input levels and then the output levels, and returns a
 * list of error messages that is empty when the row passes. The cases cover level types, the
 * between and like matchers, array outputs, dictionary lookup, values past the last level and the
 * column length limit.
 */
package io.oblevik.core.utils.validation;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ParameterEntryValidatorTest {

    /**
     * A mutable map, so a test can replace a dictionary after the validator is built.
     */
    private final Map<String, Set<String>> dictionaries = new HashMap<>(Map.of("COUNTRIES", Set.of("PL", "DE")));

    /**
     * Inputs: country (string, dictionary COUNTRIES), age (integer, between), code (string, like);
     * outputs: rate (number), flags (integer array), ext (number, external).
     */
    private ParameterDto definition(boolean withExternal) {
        ParameterDto parameter = new ParameterDto();
        parameter.addInputLevel(new InputLevelDto.Builder(1, "country", null, "string", "COUNTRIES").withProperty("country").build());
        parameter.addInputLevel(new InputLevelDto.Builder(2, "age", null, "integer", null).withProperty("age").withMatcher("between").build());
        parameter.addInputLevel(new InputLevelDto.Builder(3, "code", null, "string", null).withProperty("code").withMatcher("like").build());
        parameter.addOutputLevel(new OutputLevelDto.Builder(4, "rate", null, "number", null).build());
        parameter.addOutputLevel(new OutputLevelDto.Builder(5, "flags", null, "integer", null).withArray(true).build());
        if (withExternal) {
            parameter.addOutputLevel(new OutputLevelDto.Builder(6, "ext", null, "number", null).withExternal(true).build());
        }
        return parameter;
    }

    @Test
    void acceptsValuesOfTheLevelTypesAndPatterns() {
        ParameterEntryValidator validator = new ParameterEntryValidator(definition(false), dictionaries);

        // 18~65 is a between range, A% is a like pattern and 1,2,3 is a comma-separated integer
        // array.
        assertThat(validator.validate(new String[]{"PL", "18~65", "A%", "0.25", "1,2,3"})).isEmpty();
        // A star, the open range *..30, an empty string and null all pass.
        assertThat(validator.validate(new String[]{"*", "*..30", "", "1", null})).isEmpty();
        // Seven values against five levels pass because the two extra positions are empty.
        assertThat(validator.validate(new String[]{"DE", null, null, "1", "", "", ""})).isEmpty();
    }

    @Test
    void reportsEachWrongValue() {
        ParameterEntryValidator validator = new ParameterEntryValidator(definition(false), dictionaries);

        // Three of the five values are wrong; x passes as a like pattern, so only age, rate and
        // flags are reported.
        assertThat(validator.validate(new String[]{"PL", "18~old", "x", "abc", "1,b"}))
                .hasSize(3)
                .anyMatch(error -> error.contains("age") && error.contains("old"))
                .anyMatch(error -> error.contains("rate") && error.contains("abc"))
                .anyMatch(error -> error.contains("flags") && error.contains("b"));
    }

    @Test
    void checksDictionaryValuesAndSeesDictionariesAddedLater() {
        ParameterEntryValidator validator = new ParameterEntryValidator(definition(false), dictionaries);

        assertThat(validator.validate(new String[]{"FR", "", "", "1", ""}))
                .singleElement().asString().contains("FR").contains("COUNTRIES");

        // The validator sees this change, so it reads the map it was given rather than a snapshot
        // of it.
        dictionaries.put("COUNTRIES", Set.of("FR"));
        assertThat(validator.validate(new String[]{"FR", "", "", "1", ""})).isEmpty();
    }

    @Test
    void rejectsValuesBeyondTheLastLevel() {
        ParameterEntryValidator validator = new ParameterEntryValidator(definition(false), dictionaries);

        // The message names position 6 and the 5 levels the definition has.
        assertThat(validator.validate(new String[]{"PL", "", "", "1", "", "extra"}))
                .singleElement().asString().contains("6").contains("5");
    }

    @Test
    void rejectsValuesLongerThanTheirColumnButNotForExternalStorage() {
        String longText = "x".repeat(501);
        // 501 characters in the third value exceed the 500 named in the message.
        assertThat(new ParameterEntryValidator(definition(false), Map.of()).validate(new String[]{"", "", longText, "1", ""}))
                .singleElement().asString().contains("3").contains("500");
        // With an external output level the same long value passes, and the sixth value oops is
        // not rejected as a number.
        assertThat(new ParameterEntryValidator(definition(true), Map.of()).validate(new String[]{"", "", longText, "1", "", "oops"}))
                .isEmpty();
    }
}
