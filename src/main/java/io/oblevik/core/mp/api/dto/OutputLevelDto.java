/*
 * Output level that adds array and external flags to the shared level fields. The getters for the
 * flags are written by hand because Lombok supplies only setters here. copy, equals and hashCode
 * follow the same pattern as the input level. An external level also turns off the inherited
 * string-length validation.
 */
package io.oblevik.core.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputLevelDto extends ParameterLevelDto {

    @Setter
    private boolean array;

    @Setter
    private boolean external;

    /**
     * copyTo fills in the inherited fields, and then the two flags are set directly.
     */
    public OutputLevelDto copy() {

        OutputLevelDto dto = new OutputLevelDto();

        this.copyTo(dto);

        dto.setArray(array);
        dto.setExternal(external);

        return dto;
    }

    /**
     * Compares id, temporary id, code, label, type and both flags; foreignKey is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof OutputLevelDto that)) {
            return false;
        }

        if (getId() != that.getId()) {
            return false;
        }

        if (getNewTmpId() != that.getNewTmpId()) {
            return false;
        }
        if (diff(getCode(), that.getCode())) {
            return false;
        }
        if (diff(getLabel(), that.getLabel())) {
            return false;
        }

        if (diff(getType(), that.getType())) {
            return false;
        }

        if (array != that.array) {
            return false;
        }

        if (external != that.external) {
            return false;
        }

        return true;
    }

    /**
     * Uses only id and code, both of which equals compares, so equal levels hash alike.
     */
    @Override
    public int hashCode() {
        int result = getId();
        result = 31 * result + (getCode() != null ? getCode().hashCode() : 0);
        return result;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isExternal() {
        return external;
    }

    /**
     * True only when the base check passes and the level is not external.
     */
    @Override
    public boolean isStringLengthValidation() {
        return super.isStringLengthValidation() && !external;
    }

    /**
     * build returns the instance this builder holds, so a later with-call changes the level that
     * was already returned.
     */
    public static class Builder {

        final OutputLevelDto level = new OutputLevelDto();

        public Builder(int id, String code, String label, String type, String foreignKey) {
            level.setId(id);
            level.setType(type);
            level.setCode(code);
            level.setLabel(label);
            level.setForeignKey(foreignKey);
        }

        public Builder withArray(boolean array) {
            level.setArray(array);
            return this;
        }

        public Builder withExternal(boolean external) {
            level.setExternal(external);
            return this;
        }

        public OutputLevelDto build() {
            return level;
        }
    }
}
