/*
 * Builds a new element DTO for import from a stored element, which may be null. Only the stored id
 * and head flag are copied, then the profile code, the parent id and the XML collection code are
 * set on top.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;

import org.springframework.stereotype.Component;

@Component
class DomainElementFactory {

    DomainElementDto createBasicElementDto(final String profileCode, final DomainElementDto parent, final DomainElementDto element,
                                           final DomainElement xmlElement) {
        DomainElementDto dto = createElementDto(element);
        dto.setProfileCode(profileCode);
        // A null parent yields a null parent id, so the element is stored without a parent.
        dto.setParentId(parent == null ? null : parent.getId());
        dto.setCollectionCode(xmlElement.getCollectionCode());
        return dto;
    }

    private DomainElementDto createElementDto(DomainElementDto element) {
        DomainElementDto dto = new DomainElementDto();
        // With no stored element the id is set to -1, and the head flag keeps the new DTO's
        // default.
        if (element == null) {
            dto.setId(-1);
            return dto;
        }
        dto.setId(element.getId());
        dto.setHead(element.isHead());
        return dto;
    }

}
