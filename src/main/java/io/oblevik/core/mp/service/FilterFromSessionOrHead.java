/*
 * Resolves a list of alias parameters to ids, preferring session versions over head versions with
 * the same code. Non-head aliases are always kept, and any alias whose lowercase code matches a
 * non-head alias is dropped.
 */
package io.oblevik.core.mp.service;

import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class FilterFromSessionOrHead {

    public static Set<Integer> filter(List<ParameterDto> aliases) {
        List<ParameterDto> aliasesInWorkSession = aliases.stream().filter(v -> !v.isHead()).toList();
        List<String> aliasCodesInWorkSession = aliasesInWorkSession.stream().map(ParameterDto::getCodeLowercase).toList();
        // For head "Foo" (id 1), session "foo" (id 2) and head "bar" (id 3) the result is {2, 3}.
        List<ParameterDto> aliasesExceptInWorkSession = aliases.stream().filter(alias -> !aliasCodesInWorkSession.contains(alias.getCodeLowercase())).toList();
        return Stream.concat(aliasesInWorkSession.stream(), aliasesExceptInWorkSession.stream())
                .map(ParameterDto::getId)
                .collect(Collectors.toSet());
    }
}
