/*
 * Base for attributes and collections that belong to a domain type; it adds the owning type's id,
 * code, name and nature to the time-marker fields. Only typeId appears in toString. The copy
 * constructor and copy() carry over typeId, typeCode and typeName after the parent's fields.
 */
package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.core.domain.objects.TypeNature;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TypeChildDto extends AbstractTimeMarkerDto {

    protected int typeId;

    @ToString.Exclude
    protected String typeCode;

    @ToString.Exclude
    protected String typeName;

    @ToString.Exclude
    protected TypeNature typeNature;

    public TypeChildDto(String code) {
        super(code);
    }

    public TypeChildDto(TypeChildDto source) {
        super(source);
        this.typeId = source.typeId;
        this.typeCode = source.typeCode;
        this.typeName = source.typeName;
    }

    public void copy(TypeChildDto previousDto) {
        super.copy(previousDto);
        this.typeId = previousDto.typeId;
        this.typeCode = previousDto.typeCode;
        this.typeName = previousDto.typeName;
    }
}
