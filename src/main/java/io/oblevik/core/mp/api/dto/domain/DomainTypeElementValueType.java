package io.oblevik.core.mp.api.dto.domain;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DomainTypeElementValueType {

    FUNCTION("$f"),
    PARAMETER("$p"),
    UTIL_FUNCTION("$u"),
    FLOW("$w"),
    LITERAL("");

    private final String prefix;

    /**
     * Only an exact whole-prefix match counts, so "$p rate" gives false. LITERAL's empty prefix is
     * skipped so an empty refName does not match.
     */
    static boolean containsAnyPrefix(String refName) {
        return Arrays.stream(DomainTypeElementValueType.values())
                .filter(type -> type != LITERAL)
                .anyMatch(type -> type.prefix.equals(refName));
    }

}
