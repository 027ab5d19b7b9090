/*
 * Holds one collection member of a domain type: multiplicity, visibility, order, and the id of the
 * collection's element type. The element type is stored flat in collectionTypeId plus the
 * inherited typeCode, typeName and typeNature. getCollectionType and setCollectionType convert
 * between that flat form and a TypeChildDto. A new collection starts with id -1, and the copy
 * constructor and copy() carry over the four collection fields after the parent's.
 */
package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.core.domain.objects.TypeNature;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class DomainTypeCollectionDto extends TypeChildDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_MULTIPLE = "multiple";
    public static final String PROPERTY_VISIBLE = "visible";
    /**
     * The "collectionType" name matches the getCollectionType/setCollectionType pair, not the
     * collectionTypeId field.
     */
    public static final String PROPERTY_COLLECTION_TYPE_ID_CODE = "collectionType";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    /**
     * Null means no element type is set, and getCollectionType then returns null.
     */
    @Setter
    private Integer collectionTypeId;

    @Setter
    private boolean multiple;

    @Setter
    private boolean visible;

    @Setter
    private int collOrder;

    public DomainTypeCollectionDto() {
        this("");
    }

    public DomainTypeCollectionDto(String code) {
        super(code);
        id = -1;
    }

    public DomainTypeCollectionDto(int id, String code, String name, boolean multiple, boolean visible, int collOrder,
                                   Date createdDate, String createdBy, Date modifiedDate, String modifiedBy,
                                   String typeCode, String typeName, TypeNature typeNature, int typeId,
                                   int collectionTypeId) {
        super(code);
        this.id = id;
        this.name = name;
        this.multiple = multiple;
        this.visible = visible;
        this.collOrder = collOrder;
        this.modifiedBy = modifiedBy;
        this.modifiedDate = modifiedDate;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.typeCode = typeCode;
        this.typeName = typeName;
        this.typeId = typeId;
        this.collectionTypeId = collectionTypeId;
        this.typeNature = typeNature;
    }

    public DomainTypeCollectionDto(DomainTypeCollectionDto source) {
        super(source);
        this.collectionTypeId = source.collectionTypeId;
        this.multiple = source.multiple;
        this.collOrder = source.collOrder;
        this.visible = source.visible;
    }

    /**
     * Builds a new TypeChildDto on each call, so changing the result does not change this
     * collection; pass it back through setCollectionType to apply changes.
     */
    public TypeChildDto getCollectionType() {
        if (this.collectionTypeId == null) {
            return null;
        }
        // The object is built with this collection's code, but setCode then replaces it with
        // typeCode, so the result carries the element type's id, code, name and nature.
        TypeChildDto typeChild = new TypeChildDto(this.code);
        typeChild.setId(this.collectionTypeId);
        typeChild.setName(this.typeName);
        typeChild.setCode(this.typeCode);
        typeChild.setTypeNature(this.typeNature);
        return typeChild;
    }

    public void setCollectionType(TypeChildDto dto) {
        // Null clears all four element-type fields together, so they never describe a half-set
        // type.
        if (dto == null) {
            this.collectionTypeId = null;
            this.typeCode = null;
            this.typeName = null;
            this.typeNature = null;
        } else {
            this.collectionTypeId = dto.getId();
            this.typeCode = dto.getCode();
            this.typeName = dto.getName();
            this.typeNature = dto.getTypeNature();
        }
    }

    public void copy(DomainTypeCollectionDto previousDto) {
        super.copy(previousDto);
        this.collectionTypeId = previousDto.collectionTypeId;
        this.multiple = previousDto.multiple;
        this.collOrder = previousDto.collOrder;
        this.visible = previousDto.visible;
    }
}
