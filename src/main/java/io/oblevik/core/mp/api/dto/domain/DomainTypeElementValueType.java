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
     * A refName that starts with a prefix counts, so "$p rate" gives true. LITERAL's empty prefix is
     * skipped since it would match every refName.
     */
    static boolean containsAnyPrefix(String refName) {
        return Arrays.stream(DomainTypeElementValueType.values())
                .filter(type -> type != LITERAL)
                .anyMatch(type -> refName != null && refName.startsWith(type.prefix));
    }

}
