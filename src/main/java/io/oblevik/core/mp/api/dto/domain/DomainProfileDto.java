/*
 * Profile record with a code, a description, a default tag and six flags that control adding the
 * tag automatically and filtering by it for parameters, functions and flows. Equality and hash
 * code use the code alone. The two explicit constructors take a relation count and derive the used
 * flag from it. Lombok adds a builder and an all-args constructor that set used directly.
 */
package io.oblevik.core.mp.api.dto.domain;

import jakarta.validation.constraints.Size;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Builder
public class DomainProfileDto implements Serializable {

    @Serial
    private static final long serialVersionUID = 5701608615479738526L;

    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_DESCRIPTION = "description";

    @EqualsAndHashCode.Include
    @Size(min = 1, max = 240, message = "{common.incorrect.code.length}")
    private String code;

    @Size(max = 240, message = "{common.incorrectDescription}")
    private String description;

    private String defaultTag;
    private boolean addTagAutomaticallyToNewParameters;
    private boolean addTagAutomaticallyToNewFunctions;
    private boolean addTagAutomaticallyToNewFlows;
    private boolean useTagToFilterParameters;
    private boolean useTagToFilterFunctions;
    private boolean useTagToFilterFlows;

    private boolean used;

    /**
     * The used flag is derived from the count: 0 gives false, 3 gives true, and a negative count
     * gives false.
     */
    public DomainProfileDto(String code, String description, long relationsSize) {
        this.code = code;
        this.description = description;
        this.used = relationsSize > 0;
    }

    /**
     * Differs from the Lombok all-args constructor by taking a long relation count instead of a
     * boolean used flag, so calls to the two constructors can't be confused.
     */
    public DomainProfileDto(String code, String description, long relationsSize, String defaultTag,
                            boolean addTagAutomaticallyToNewParameters, boolean addTagAutomaticallyToNewFunctions,
                            boolean addTagAutomaticallyToNewFlows, boolean useTagToFilterParameters,
                            boolean useTagToFilterFunctions, boolean useTagToFilterFlows) {
        this.code = code;
        this.description = description;
        this.used = relationsSize > 0;
        this.defaultTag = defaultTag;
        this.addTagAutomaticallyToNewParameters = addTagAutomaticallyToNewParameters;
        this.addTagAutomaticallyToNewFunctions = addTagAutomaticallyToNewFunctions;
        this.addTagAutomaticallyToNewFlows = addTagAutomaticallyToNewFlows;
        this.useTagToFilterParameters = useTagToFilterParameters;
        this.useTagToFilterFunctions = useTagToFilterFunctions;
        this.useTagToFilterFlows = useTagToFilterFlows;
    }

    /**
     * Upper-cases the code, so "abc" is stored as "ABC", and null stays null. The constructors and
     * the builder assign the code directly and skip this step. Because equality depends on the
     * code, "abc" set through a constructor doesn't equal "abc" set through this method.
     */
    public void setCode(String code) {
        this.code = StringUtils.upperCase(code);
    }
}
