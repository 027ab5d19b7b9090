/*
 * Mutable Lombok data holder for a level id, a temporary level id and a level code, created only
 * through its static factories.
 */
package io.oblevik.core.mp.service.parameter.level;

import io.oblevik.core.mp.api.dto.ParameterLevelDto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ParameterLevelHolder {

    private int levelId;

    private int levelTmpId;

    private String levelCode;

    public static ParameterLevelHolder createHolder(int levelId, int levelTmpId, String levelCode) {
        return new ParameterLevelHolder(levelId, levelTmpId, levelCode);
    }

    public static ParameterLevelHolder createHolderWithLevelTmpIdAsZeroValue(int levelId, String levelCode) {
        return new ParameterLevelHolder(levelId, 0, levelCode);
    }

    /**
     * Compares the id and the temporary id with a level DTO and ignores the code, so a holder made
     * with a zero temporary id matches only DTOs whose new temporary id is zero.
     */
    public boolean isEqualTo(ParameterLevelDto levelDto) {
        return levelDto.getId() == getLevelId() && levelDto.getNewTmpId() == getLevelTmpId();
    }
}
