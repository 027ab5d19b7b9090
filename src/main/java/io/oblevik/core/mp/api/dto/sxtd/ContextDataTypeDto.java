/*
 * Describes a data type by name, an optional sandbox type id and a definedBy source string. The
 * constructors choose the source: name only gives SMART_PARAM with no id, and name with id gives
 * SANDBOX. The two isDefinedBy checks compare the source with these constants. Equality compares
 * all three fields, while hashCode uses only name and id, which stays consistent because equal
 * objects share those two. Ordering uses the name alone, so compareTo can return 0 for objects
 * that are not equal.
 */
package io.oblevik.core.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Represents a datatype of context.
 *
 */
@ToString(of = "name")
@Getter
public class ContextDataTypeDto implements Serializable, Comparable<ContextDataTypeDto> {
    
    private static final long serialVersionUID = -7990755035368805175L;
    public static final String DEFINED_BY_SMART_PARAM = "SMART_PARAM";
    public static final String DEFINED_BY_CONTEXT_DEFINITION = "SANDBOX";

    /**
     * Datatype name.
     */
    private String name;
    
    /**
     * Related type or even {@code null} for non-object types.
     */
    private Integer sandboxTypeId;
    
    /**
     * String representation of source describing where this datatype come from.
     */
    private String definedBy;

    /**
     * Leaves every field null, so both isDefinedBySmartParam and isDefinedBySandbox return false
     * for such an instance.
     */
    protected ContextDataTypeDto() {
    }

    public ContextDataTypeDto(String definedBy, String name, Integer sandboxTypeId) {
        this.definedBy = definedBy;
        this.name = name;
        this.sandboxTypeId = sandboxTypeId;
    }

    public ContextDataTypeDto(String name, Integer sandboxTypeId) {
        this(DEFINED_BY_CONTEXT_DEFINITION, name, sandboxTypeId);
    }

    public ContextDataTypeDto(String name) {
        this(DEFINED_BY_SMART_PARAM, name, null);
    }

    /**
     * For example, new ContextDataTypeDto("int") gives "SMART_PARAM:int"; null parts are printed
     * as "null".
     */
    public String getQualifiedName() {
        return getDefinedBy() + ":" + getName();
    }
    
    /**
     * @return {@code true} if datatype is delivered by smartparam mechanism
     */
    public boolean isDefinedBySmartParam() {
        // Calling equals on the constant means a null definedBy gives false rather than an
        // exception.
        return DEFINED_BY_SMART_PARAM.equals(definedBy);
    }
    
    /**
     * @return {@code true} if datatype is delivered by sandbox
     */
    public boolean isDefinedBySandbox() {
        return DEFINED_BY_CONTEXT_DEFINITION.equals(definedBy);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // ContextDataTypeDto.
        if (getClass() != obj.getClass())
            return false;
        final ContextDataTypeDto other = (ContextDataTypeDto) obj;

        return new EqualsBuilder().append(this.name, other.name).append(this.sandboxTypeId, other.sandboxTypeId)
                .append(this.definedBy, other.definedBy).isEquals();
    }

    @Override
    public int hashCode() {
        // definedBy is left out, so types differing only in source share a hash; for example,
        // ("SANDBOX","x",1) and ("SMART_PARAM","x",1) collide yet are not equal.
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.name);
        hash = 41 * hash + Objects.hashCode(this.sandboxTypeId);
        return hash;
    }
    
    @Override
    public int compareTo(ContextDataTypeDto o) {
        // StringUtils.compare orders a null name before any non-null name and treats two nulls as
        // equal.
        return StringUtils.compare(this.name, o.getName());
    }

}
