/*
 * Builds a reference DTO from an XML reference, taking its path from the XML and the code and id
 * from the already resolved target collection.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;

import org.springframework.stereotype.Component;

@Component
class DomainElementReferenceFactory {
    DomainReferenceDto create(Reference xmlRef, DomainTypeCollectionDto collection) {
        DomainReferenceDto referenceDto = new DomainReferenceDto();
        referenceDto.setPath(xmlRef.getPath());
        referenceDto.setCollectionCode(collection.getCode());
        referenceDto.setCollectionId(collection.getId());
        return referenceDto;
    }
}
