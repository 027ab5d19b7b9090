/*
 * Holds a domain type's header data: its nature, whether it is a root type, and a description, on
 * top of the code, name and time-marker fields of its parent. The copy constructor and copy()
 * carry over nature and the root flag beyond the parent's fields. equals and hashCode extend the
 * parent's with nature and the root flag, so two types that differ only in description compare
 * equal.
 */
package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.core.domain.objects.TypeNature;

import java.util.Date;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class DomainTypeDto extends AbstractTimeMarkerDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_TYPE_NATURE = "typeNature";
    public static final String PROPERTY_ROOT_TYPE = "rootType";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    private TypeNature typeNature;

    private boolean rootType;

    private String description;

    /**
     * The no-argument form uses an empty code.
     */
    public DomainTypeDto() {
        super("");
    }

    public DomainTypeDto(String code) {
        super(code);
    }

    public DomainTypeDto(int id, String code, String name, TypeNature typeNature, boolean rootType, String createdBy, Date createdDate,
                         String modifiedBy, Date modifiedDate, String description) {
        super(code);
        this.id = id;
        this.name = name;
        this.typeNature = typeNature;
        this.rootType = rootType;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.modifiedBy = modifiedBy;
        this.modifiedDate = modifiedDate;
        this.description = description;
    }

    public DomainTypeDto(DomainTypeDto source) {
        super(source);
        this.typeNature = source.typeNature;
        this.rootType = source.rootType;
    }

    public void copy(DomainTypeDto previousDto) {
        super.copy(previousDto);
        this.typeNature = previousDto.typeNature;
        this.rootType = previousDto.rootType;
    }

    @Override
    public String toString() {
        return "DomainTypeDto =[" + super.toString() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a DomainTypeDto, even with the
        // same field values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        DomainTypeDto that = (DomainTypeDto) o;
        // typeNature is an enum, so == compares its values and also treats two nulls as equal.
        return rootType == that.rootType &&
                typeNature == that.typeNature;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals checks, so equal objects get equal hashes.
        return Objects.hash(super.hashCode(), typeNature, rootType);
    }
}
