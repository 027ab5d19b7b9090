/*
 * Holds one attribute of a domain type: its nature, order, group, description, and a default value
 * kept as a DomainTypeValueDto. getValue, setValue, getRefName and getRefType all read or parse
 * through defaultValue, so the prefixed text form and the refType/refName pair stay in step. A new
 * attribute starts with id -1 and nature business. The copy constructor builds a fresh default
 * value, while copy() shares the source's instance.
 */
package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;
import io.oblevik.core.domain.objects.DtaType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class DomainTypeAttributeDto extends TypeChildDto {

    /**
     * Property names are string constants; PROPERTY_DEFAULT_VALUE is "value", which matches the
     * getValue/setValue pair rather than the defaultValue field.
     */
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_GROUP_NAME = "groupName";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_DESCRIPTION = "description";

    public static final String PROPERTY_DEFAULT_VALUE = "value";
    public static final String PROPERTY_SYS_PROD_TYPE = "typeSysProd";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    @Setter
    private DtaType attributeNature;

    @Setter
    private int attrOrder;

    @Setter
    private DomainTypeValueDto defaultValue = new DomainTypeValueDto();

    @Setter
    private String groupName;

    @Setter
    private int groupOrder;

    @Setter
    private String description;

    public DomainTypeAttributeDto() {
        this("");
    }

    public DomainTypeAttributeDto(String code) {
        super(code);
        attributeNature = DtaType.business;
        // -1 stands in place of a real id until one is assigned.
        id = -1;
    }

    public DomainTypeAttributeDto(DomainTypeAttributeDto source){
        super(source);
        this.attributeNature = source.attributeNature;
        this.attrOrder = source.attrOrder;
        this.groupName = source.groupName;
        this.groupOrder = source.groupOrder;
        this.description = source.description;
        // Builds a new value object so that later edits to this copy's default value leave the
        // source alone. A null source value keeps the empty default created by the field
        // initializer.
        final DomainTypeValueDto sourceDefaultValue = source.defaultValue;
        if(sourceDefaultValue != null){
            this.defaultValue = new DomainTypeValueDto(sourceDefaultValue.getRefType(), sourceDefaultValue.getValue());
        }
    }

    public DomainTypeAttributeDto(int id, String code, String name, DtaType attributeNature, int attrOrder,
                                  DomainObjectTypeAttributeValueType defaultType, String defaultValue, String groupName,
                                  int groupOrder, Date createdDate, String createdBy, Date modifiedDate, String modifiedBy,
                                  String typeCode, String typeName, int typeId, String description) {
        super(code);
        this.id = id;
        this.name = name;
        this.attributeNature = attributeNature;
        this.attrOrder = attrOrder;
        // refName is trimmed, and a blank one becomes null, in which case getValue returns null.
        this.defaultValue = new DomainTypeValueDto(defaultType, defaultValue);
        this.groupName = groupName;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.modifiedDate = modifiedDate;
        this.modifiedBy = modifiedBy;
        this.typeCode = typeCode;
        this.typeName = typeName;
        this.typeId = typeId;
        this.groupOrder = groupOrder;
        this.description = description;
    }

    public String getValue() {
        return this.defaultValue.getValue();
    }

    public void setValue(String value) {
        // Parses prefixed text; for example, "$f calc" sets refType FUNCTION and refName "calc",
        // and blank text clears both.
        this.defaultValue.setBasedOnValue(value);
    }

    public String getRefName() {
        return this.defaultValue.getRefName();
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return this.defaultValue.getRefType();
    }

    /**
     * Unlike the copy constructor, this assigns the same defaultValue object, so a later setValue
     * on either attribute shows in both; attrOrder and description are not copied here.
     */
    public void copy(DomainTypeAttributeDto previousAttribute) {
        super.copy(previousAttribute);
        this.attributeNature = previousAttribute.getAttributeNature();
        this.defaultValue = previousAttribute.getDefaultValue();
        this.groupName = previousAttribute.getGroupName();
        this.groupOrder = previousAttribute.getGroupOrder();
    }
}
