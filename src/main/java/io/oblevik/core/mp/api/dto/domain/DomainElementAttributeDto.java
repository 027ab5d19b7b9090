package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Value of one type attribute on a domain element. The id is the id of the type attribute; group,
 * order and default come from the type attribute as well. The value is held like the type
 * default: a reference type plus a name, shown as prefixed text such as "$p rate".
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DomainElementAttributeDto extends AbstractCommonDto {

    private String groupName;

    private String description;

    private int attrOrder;

    private DomainTypeValueDto defaultValue = new DomainTypeValueDto();

    @Setter(lombok.AccessLevel.NONE)
    @Getter(lombok.AccessLevel.NONE)
    private DomainTypeValueDto elementValue = new DomainTypeValueDto();

    public DomainElementAttributeDto() {
        super("");
    }

    /** An attribute that has no value on the element. */
    public DomainElementAttributeDto(int id, String groupName, String code, String name, String description,
                                     DomainObjectTypeAttributeValueType defaultRefType, String defaultRefName,
                                     int attrOrder) {
        super(code);
        this.id = id;
        this.name = name;
        this.groupName = groupName;
        this.description = description;
        this.attrOrder = attrOrder;
        this.defaultValue = new DomainTypeValueDto(defaultRefType, defaultRefName);
    }

    /** An attribute with the element's own value. */
    public DomainElementAttributeDto(int id, String groupName, String code, String name, String description,
                                     DomainObjectTypeAttributeValueType defaultRefType, String defaultRefName,
                                     int attrOrder, DomainObjectTypeAttributeValueType refType, String refName) {
        this(id, groupName, code, name, description, defaultRefType, defaultRefName, attrOrder);
        this.elementValue = new DomainTypeValueDto(refType, refName);
    }

    /** The element's value as prefixed text, or null when it has none. */
    public String getValue() {
        return elementValue.getValue();
    }

    /** Parses prefixed text into reference type and name; blank text clears the value. */
    public void setValue(String value) {
        elementValue.setBasedOnValue(value);
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return elementValue.getRefType();
    }

    public String getRefName() {
        return elementValue.getRefName();
    }
}
