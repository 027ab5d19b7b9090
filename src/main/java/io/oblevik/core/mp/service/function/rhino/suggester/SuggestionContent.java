/*
 * Data model handed to the suggestion template, pairing one Suggestion with the Headings shared by
 * its whole bundle. The nested classes are filled by Jackson convertValue from parsed YAML maps
 * through their no-argument constructors, matching map keys to field names. Lombok adds the
 * getters that the template reads.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public final class SuggestionContent {

    private final Suggestion suggestion;
    private final Headings headings;

    @Getter
    @NoArgsConstructor
    public static class Headings {

        private String deprecated;
        private String example;
        private String output;
        private String params;
        private String returns;
        private String thrown;
        private String since;
        private String see;

    }

    @Getter
    @NoArgsConstructor
    public static class Suggestion {

        private String type;

        private String name;
        private List<Argument> args;
        private String deprecated;
        private String desc;
        private String exampleAlternativeHeading;
        private List<String> example;
        private String outputAlternativeHeading;
        private String output;
        private List<Parameter> params;
        private String returns;
        private List<Throw> thrown;
        private List<String> see;
        private String since;

    }

    @Getter
    @NoArgsConstructor
    public static class Argument {

        private String type;
        private String name;

    }

    @Getter
    @NoArgsConstructor
    public static class Parameter {

        private String name;
        private String desc;

    }

    @Getter
    @NoArgsConstructor
    public static class Throw {

        private String exc;
        private String desc;

    }

}
