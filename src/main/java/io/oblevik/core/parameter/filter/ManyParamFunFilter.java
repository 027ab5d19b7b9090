/*
 * Holds the criteria of a multi-parameter filter: a parameter name, a date range, a function body,
 * and paired included and excluded string sets for each dimension, plus a set of codes and a map
 * from code to integer lists. Lombok generates getters, setters and a no-argument constructor.
 */
package io.oblevik.core.parameter.filter;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ManyParamFunFilter {
    private String parameterName;
    private LocalDate dateFrom;
    private LocalDate dateTo;

    private String functionBody;

    private Set<String> includedLevels = new HashSet<>();
    private Set<String> excludedLevels = new HashSet<>();

    private Set<String> includedTypes = new HashSet<>();
    private Set<String> excludedTypes = new HashSet<>();

    private Set<String> includedCategories = new HashSet<>();
    private Set<String> excludedCategories = new HashSet<>();

    private Set<String> includedRegVersions = new HashSet<>();
    private Set<String> excludedRegVersions = new HashSet<>();

    private Set<String> includedOperators = new HashSet<>();
    private Set<String> excludedOperators = new HashSet<>();

    private Set<String> includedCodes = new HashSet<>();
    /**
     * Every set and this map start empty, so callers can add entries without null checks unless a
     * setter replaces them with null.
     */
    private Map<String, List<Integer>> codeAndSession = new HashMap<>();

    /**
     * Only parameterName is set here, and every other field keeps its default.
     */
    public ManyParamFunFilter(String names){
        this.parameterName = names;
    }

}
