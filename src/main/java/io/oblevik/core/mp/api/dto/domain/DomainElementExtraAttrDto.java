package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An attribute that belongs to one element only (not defined on its type). Its value is a literal
 * or a reference to a parameter, function, flow or util function; the form fills one field per
 * kind, and the value is kept as the kind plus the bare text.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DomainElementExtraAttrDto extends AbstractCommonDto {

    private String description;

    /** Free attribute type (stored as attrType). */
    private String type;

    @Setter(lombok.AccessLevel.NONE)
    @Getter(lombok.AccessLevel.NONE)
    private DomainObjectTypeAttributeValueType refType;

    @Setter(lombok.AccessLevel.NONE)
    @Getter(lombok.AccessLevel.NONE)
    private String rawValue;

    public DomainElementExtraAttrDto(String code) {
        super(code);
    }

    public DomainElementExtraAttrDto(DomainElementExtraAttrDto source) {
        super(source);
        this.description = source.description;
        this.type = source.type;
        this.refType = source.refType;
        this.rawValue = source.rawValue;
    }

    public DomainElementExtraAttrDto(Integer id, String code, String name, String description, String attrType,
                                     DomainObjectTypeAttributeValueType refType, String attrValue) {
        super(code);
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = attrType;
        this.refType = refType;
        this.rawValue = attrValue;
    }

    public void setCascadeToParameter(String value) {
        setValue(DomainObjectTypeAttributeValueType.PARAMETER, value);
    }

    public void setCascadeToFunction(String value) {
        setValue(DomainObjectTypeAttributeValueType.FUNCTION, value);
    }

    public void setCascadeToFlow(String value) {
        setValue(DomainObjectTypeAttributeValueType.FLOW, value);
    }

    public void setCascadeToUtilFunction(String value) {
        setValue(DomainObjectTypeAttributeValueType.UTIL_FUNCTION, value);
    }

    public void setLiteral(String value) {
        setValue(DomainObjectTypeAttributeValueType.LITERAL, value);
    }

    private void setValue(DomainObjectTypeAttributeValueType kind, String value) {
        this.refType = kind;
        this.rawValue = value;
    }

    /** The kind of the value; an attribute without a kind holds a literal. */
    public DomainObjectTypeAttributeValueType getValueType() {
        return refType == null ? DomainObjectTypeAttributeValueType.LITERAL : refType;
    }

    /** The bare text: the referenced code, or the literal itself. */
    public String getValueWithOutPrefix() {
        if (rawValue == null) {
            return null;
        }
        String prefix = prefixOf(getValueType());
        String value = rawValue.trim();
        return !prefix.isEmpty() && value.startsWith(prefix) ? value.substring(prefix.length()).trim() : rawValue;
    }

    /** The value as prefixed text ("$p rate"), as the editor shows references. */
    public String getValue() {
        String bare = getValueWithOutPrefix();
        if (bare == null) {
            return null;
        }
        String prefix = prefixOf(getValueType());
        return prefix.isEmpty() ? bare : prefix + " " + bare;
    }

    private static String prefixOf(DomainObjectTypeAttributeValueType kind) {
        return DomainTypeElementValueType.valueOf(kind.name()).getPrefix();
    }
}
