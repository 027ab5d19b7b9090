/*
 * Alias visitor that carries level-code renames from an edited master parameter over to an alias.
 * It pairs the master's level codes before the edit with its codes after the edit by position, and
 * maps each old code to the new one where they differ. It then sets the new code on each alias
 * level that holds an old code. A rewrite happens only when the master kept the same number of
 * levels.
 */
package io.oblevik.core.mp.service.parameter.alias;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.core.mp.service.parameter.level.ParameterLevelHolder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(10)
@Component
class AliasUpdateLevelsCodesVisitor implements AliasUpdateVisitor {

    @Override
    public void visit(ParameterDto aliasDto, AliasUpdateVisitorContext context) {
        rewriteLevelsCode(aliasDto, context.getMasterDto(), context.getLevelCodesBeforeEdit());
    }

    @Override
    public boolean isVisitRequired(ParameterDto aliasDto, AliasUpdateVisitorContext context) {
        return wasAnyLevelCodeChanged(aliasDto, context.getMasterDto(), context.getLevelCodesBeforeEdit());
    }

    private void rewriteLevelsCode(ParameterDto currentAliasParameter, ParameterDto editedMasterParameter, List<ParameterLevelHolder> levelsBeforeParameterEdit) {
        List<String> nextParameterLevels = getCodesFromNextParameter(editedMasterParameter);

        List<String> oldLevelsCodes = getCodesFromLevelCodesBeforeEdit(levelsBeforeParameterEdit);

        // Equal counts are required because, after a level is added or removed, positions pair
        // unrelated codes. Example: before [A,B,C] and after [B,C] would pair A with B and B with
        // C, so the alias is left unchanged instead.
        if (nextParameterLevels.size() == oldLevelsCodes.size()) {
            Map<String, String> oldNewCodeKeyMap = createOldNewCodeKeyMap(nextParameterLevels, oldLevelsCodes);
            updateCurrentParameterLevelsCodeBasedOnKeyMap(currentAliasParameter, oldNewCodeKeyMap);
        }
    }

    private boolean wasAnyLevelCodeChanged(ParameterDto currentAliasParameter,  ParameterDto editedMasterParameter, List<ParameterLevelHolder> levelsBeforeParameterEdit) {
        List<String> oldLevelsCodes = getCodesFromLevelCodesBeforeEdit(levelsBeforeParameterEdit);
        List<String> nextParameterLevels = getCodesFromNextParameter(editedMasterParameter);
        // This compares positions up to the shorter list whatever the counts, so it can return
        // true for an edit that visit then skips. Appending a level alone, from [A,B] to [A,B,C],
        // gives an empty map and false.
        return !createOldNewCodeKeyMap(nextParameterLevels, oldLevelsCodes).isEmpty();
    }

    private List<String> getCodesFromNextParameter(ParameterDto nextParameter) {
        return nextParameter.getAllLevels().stream()
                .map(ParameterLevelDto::getCode)
                .collect(Collectors.toList());
    }

    private List<String> getCodesFromLevelCodesBeforeEdit(List<ParameterLevelHolder> levelCodesBeforeEdit) {
        return levelCodesBeforeEdit.stream()
                .map(ParameterLevelHolder::getLevelCode)
                .collect(Collectors.toList());
    }

    private Map<String, String> createOldNewCodeKeyMap(List<String> nextParameterLevels, List<String> oldLevelsCodes) {
        // LinkedHashMap preserves order of elements
        Map<String, String> oldNewCodeKeyMap = new LinkedHashMap<>();
        // Example: before [A,B,C] and after [A,X,C] gives {B=X}; positions whose code stayed the
        // same are not mapped.
        for (int i = 0; i < oldLevelsCodes.size() && i < nextParameterLevels.size(); i++) {
            if (checkThatCodeIsNotDuplicated(nextParameterLevels.get(i), oldLevelsCodes.get(i))) {
                oldNewCodeKeyMap.put(oldLevelsCodes.get(i), nextParameterLevels.get(i));
            }
        }

        return oldNewCodeKeyMap;
    }

    private boolean checkThatCodeIsNotDuplicated(String nextParameterLevel, String oldLevelsCode) {
        // True when the code at this position changed.
        return !oldLevelsCode.equals(nextParameterLevel);
    }

    private void updateCurrentParameterLevelsCodeBasedOnKeyMap(ParameterDto currentParameter, Map<String, String> oldNewCodeMap) {
        // Each alias level is looked up once by its current code, so renames do not cascade: with
        // {A=B, B=C} a level A becomes B and a level B becomes C, and no level goes from A to C.
        List<ParameterLevelDto> parameterLevelDtoList = currentParameter.getAllLevels().stream()
                .filter(levelDto -> oldNewCodeMap.containsKey(levelDto.getCode()))
                .collect(Collectors.toList());

        parameterLevelDtoList.forEach(levelDto -> setNewCode(oldNewCodeMap, levelDto));
    }

    private void setNewCode(Map<String, String> oldNewCodeMap, ParameterLevelDto levelDto) {
        levelDto.setCode(oldNewCodeMap.get(levelDto.getCode()));
    }
}
