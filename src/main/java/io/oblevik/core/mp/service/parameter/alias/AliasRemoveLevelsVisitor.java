/*
 * Alias visitor that drops each input and output level of an alias whose code is not among the
 * master parameter's level codes, as collected in the visit context.
 */
package io.oblevik.core.mp.service.parameter.alias;

import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.Set;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Order 30 comes after the code-rewriting visitor's 10; where visitors run in that order, levels
 * renamed in the master are renamed in the alias first and so are kept here rather than removed.
 */
@Order(30)
@Component
class AliasRemoveLevelsVisitor implements AliasUpdateVisitor {

    @Override
    public void visit(ParameterDto aliasDto, AliasUpdateVisitorContext context) {
        removeInputLevels(aliasDto, context.getMasterLevelsCodes());
        removeOutputLevels(aliasDto, context.getMasterLevelsCodes());
    }

    @Override
    public boolean isVisitRequired(ParameterDto aliasDto, AliasUpdateVisitorContext context) {
        // True as soon as one input or output level is unknown to the master, which is exactly
        // when visit would remove something.
        return aliasDto.getInputLevels()
                .stream()
                .anyMatch(level -> !context.getMasterLevelsCodes().contains(level.getCode()))
                || aliasDto.getOutputLevels()
                .stream()
                .anyMatch(level -> !context.getMasterLevelsCodes().contains(level.getCode()));
    }

    private void removeInputLevels(ParameterDto aliasDto, Set<String> masterLevelsCodes) {
        // removeIf edits the alias's level list in place, so that list must be modifiable.
        aliasDto.getInputLevels().removeIf(level -> !masterLevelsCodes.contains(level.getCode()));
    }

    private void removeOutputLevels(ParameterDto aliasDto, Set<String> masterLevelsCodes) {
        aliasDto.getOutputLevels().removeIf(level -> !masterLevelsCodes.contains(level.getCode()));
    }
}
