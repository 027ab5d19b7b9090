/*
 * Input level whose value comes either from a property or from a level creator, with an optional
 * matcher and a union flag. The setters keep three fields in step: source, property and
 * levelCreator. Setting source splits it into one of the other two, and setting either of those
 * rewrites source. copy, equals and hashCode depend on this coupling.
 */
package io.oblevik.core.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

import org.springframework.util.StringUtils;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputLevelDto extends ParameterLevelDto {

    /**
     * Marks a source string as a level creator rather than a property name.
     */
    private static final String NO_LITERAL_PREFIX = "$";

    private String matcher;
    private boolean reverseMatcher;
    private String levelCreator;
    private String property;
    /**
     * Derived from property or levelCreator by their setters; equals, hashCode and toString leave
     * it out.
     */
    private String source;
    private boolean union;

    public void setMatcher(String matcher) {
        this.matcher = matcher;
    }

    /**
     * Trims, then rebuilds source: "abc" gives source "$f abc", while "$x" is kept as "$x". Null
     * leaves source unchanged, and property is never cleared here.
     */
    public void setLevelCreator(final String levelCreator) {
        final String trimmed = trim(levelCreator);
        this.levelCreator = trimmed;

        if (trimmed != null) {
            if (trimmed.startsWith(NO_LITERAL_PREFIX)) {
                source = trimmed;
            } else {
                source = NO_LITERAL_PREFIX + "f " + trimmed;
            }
        }
    }

    /**
     * Null and empty strings pass through unchanged; whitespace-only input becomes empty, which is
     * non-null and so still updates source.
     */
    private String trim(final String value) {
        return StringUtils.trimTrailingWhitespace(StringUtils.trimLeadingWhitespace(value));
    }

    /**
     * Clears both targets first so that exactly one is set afterwards: "$f abc" becomes
     * levelCreator "$f abc", and "name" becomes property "name". Null leaves both cleared.
     */
    public void setSource(final String source) {
        final String trimmed = trim(source);
        this.source = trimmed;
        property = null;
        levelCreator = null;

        if (trimmed != null) {
            if (trimmed.startsWith(NO_LITERAL_PREFIX)) {
                levelCreator = trimmed;
            } else {
                property = trimmed;
            }
        }
    }

    /**
     * Stores the value untrimmed and leaves levelCreator in place; source follows only a non-null
     * property.
     */
    public void setProperty(final String property) {
        this.property = property;

        if (property != null) {
            source = property;
        }
    }

    public boolean isSourceProperty() {
        return property != null;
    }

    /**
     * A property takes precedence: when both fields are set, only isSourceProperty is true.
     */
    public boolean isSourceLevelCreator() {
        return property == null && levelCreator != null;
    }

    /**
     * The reverse flag is printed only next to a matcher, and source is never printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);

        sb.append("InputLevel[").append(super.toString());
        if (levelCreator != null) {
            sb.append(", levelCreator=").append(levelCreator);
        }
        if (property != null) {
            sb.append(", property=").append(property);
        }

        if (matcher != null) {
            sb.append(", matcher=").append(matcher);
            sb.append(", reverseMatcher=").append(reverseMatcher);
        }

        if (union) {
            sb.append(", union");
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * Goes through the setters instead of copying fields, so the copy's source is rebuilt. The
     * property is set after the level creator, so a non-null property ends as source, exactly as
     * in the original.
     */
    public InputLevelDto copy() {

        InputLevelDto dto = new InputLevelDto();

        copyTo(dto);

        dto.setMatcher(matcher);
        dto.setReverseMatcher(reverseMatcher);
        dto.setLevelCreator(levelCreator);
        dto.setProperty(property);
        dto.setUnion(union);

        return dto;
    }

    /**
     * Compares id, temporary id, code, label, type, levelCreator, matcher, both flags and
     * property; foreignKey and source are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof InputLevelDto that)) {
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

        if (diff(levelCreator, that.levelCreator)) {
            return false;
        }

        if (diff(matcher, that.matcher)) {
            return false;
        }

        if (reverseMatcher != that.reverseMatcher) {
            return false;
        }

        if (diff(property, that.property)) {
            return false;
        }

        if (union != that.union) {
            return false;
        }

        return true;
    }

    /**
     * Hashes only id, code, levelCreator and property. Each of these is also compared by equals,
     * so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = getId();
        result = 31 * result + (getCode() != null ? getCode().hashCode() : 0);
        result = 31 * result + (levelCreator != null ? levelCreator.hashCode() : 0);
        result = 31 * result + (property != null ? property.hashCode() : 0);
        return result;
    }

    /**
     * Every with-call goes through the coupled setters, and build returns the single instance this
     * builder holds. Any later with-call still changes a level that has already been built.
     */
    public static class Builder {
        final InputLevelDto level = new InputLevelDto();

        public Builder(int id, String code, String label, String type, String foreignKey) {
            level.setId(id);
            level.setCode(code);
            level.setLabel(label);
            level.setType(type);
            level.setForeignKey(foreignKey);
        }

        public Builder withLevelCreator(String levelCreator) {
            level.setLevelCreator(levelCreator);
            return this;
        }

        public Builder withProperty(String prop) {
            level.setProperty(prop);
            return this;
        }

        public Builder withMatcher(String matcher) {
            level.setMatcher(matcher);
            return this;
        }

        public Builder withReverseMatcher(boolean reverseMatcher) {
            level.setReverseMatcher(reverseMatcher);
            return this;
        }

        public Builder withUnion(boolean union) {
            level.setUnion(union);
            return this;
        }

        public InputLevelDto build() {
            return level;
        }
    }
}
