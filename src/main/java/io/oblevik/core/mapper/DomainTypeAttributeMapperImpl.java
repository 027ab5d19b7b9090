/*
 * Spring component that turns a DomainTypeAttributeDto into a new DomainTypeAttribute by copying
 * eleven fields, returning null for a null DTO.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;

import org.springframework.stereotype.Component;

@Component
public class DomainTypeAttributeMapperImpl implements DomainTypeAttributeMapper {

    @Override
    public DomainTypeAttribute toEntity(DomainTypeAttributeDto dto) {
        if ( dto == null ) {
            return null;
        }

        DomainTypeAttribute domainTypeAttribute = new DomainTypeAttribute();
        // Three DTO fields land under other names: attributeNature becomes attrtype, refType
        // becomes defaultRefType and refName becomes defaultRefName, while the rest keep their
        // names. Entity fields not set here keep whatever the no-arg constructor gives them.
        domainTypeAttribute.setAttrtype( dto.getAttributeNature() );
        domainTypeAttribute.setDefaultRefType( dto.getRefType() );
        domainTypeAttribute.setDefaultRefName( dto.getRefName() );
        domainTypeAttribute.setCreatedDate( dto.getCreatedDate() );
        domainTypeAttribute.setCreatedBy( dto.getCreatedBy() );
        domainTypeAttribute.setCode( dto.getCode() );
        domainTypeAttribute.setName( dto.getName() );
        domainTypeAttribute.setAttrOrder( dto.getAttrOrder() );
        domainTypeAttribute.setGroupName( dto.getGroupName() );
        domainTypeAttribute.setGroupOrder( dto.getGroupOrder() );
        domainTypeAttribute.setDescription( dto.getDescription() );

        return domainTypeAttribute;
    }
}
