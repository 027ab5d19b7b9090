/*
 * Inputs shared by alias visitors: the edited master, its level codes from before the edit, and a
 * set of the master's current level codes.
 */
package io.oblevik.core.mp.service.parameter.alias;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.parameter.level.ParameterLevelHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.springframework.lang.NonNull;

public class AliasUpdateVisitorContext {

    @Getter
    @NonNull
    private final ParameterDto masterDto;

    @Getter
    @NonNull
    private final List<ParameterLevelHolder> levelCodesBeforeEdit;

    @Getter
    @NonNull
    private final Set<String> masterLevelsCodes = new HashSet<>();

    private AliasUpdateVisitorContext(ParameterDto masterDto,
                                      List<ParameterLevelHolder> levelCodesBeforeEdit) {
        this.masterDto = masterDto;
        this.levelCodesBeforeEdit = levelCodesBeforeEdit;
        // The codes are collected once here, so later changes to the master's levels do not show
        // in the set. A null master fails here with a NullPointerException.
        this.masterDto.getAllLevels().forEach(level -> masterLevelsCodes.add(level.getCode()));
    }

    public static AliasUpdateVisitorContext of(@NonNull ParameterDto masterDto,
                                               @NonNull List<ParameterLevelHolder> levelCodesBeforeEdit
    ) {
        return new AliasUpdateVisitorContext(masterDto, levelCodesBeforeEdit);
    }

}
