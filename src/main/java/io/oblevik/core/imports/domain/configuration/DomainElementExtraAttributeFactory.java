/*
 * Builds an extra-attribute DTO from its XML form and copies the code, name, description and type.
 * It reuses the stored id when an existing attribute is given. The XML value goes to exactly one
 * cascade target or to the literal, chosen by the reference type.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
class DomainElementExtraAttributeFactory {

    /**
     * attr is null for a new entry, which leaves the id unset.
     */
    DomainElementExtraAttrDto create(DomainExtraAttribute xmlAttr, DomainElementExtraAttrDto attr) {
        DomainElementExtraAttrDto dto = new DomainElementExtraAttrDto(xmlAttr.getCode());
        if (!Objects.isNull(attr)) {
            dto.setId(attr.getId());
        }
        dto.setName(xmlAttr.getName());
        dto.setDescription(xmlAttr.getDescription());
        dto.setType(xmlAttr.getAttrType());

        String attributeBody = xmlAttr.getAttrValue();
        AttributeValueType attributeValueType = xmlAttr.getRefType();
        // Only the setter that matches the type is called; a null type treats the value as a
        // literal, and an enum constant not listed sets no target.
        if (attributeValueType != null) {
            switch (attributeValueType) {
                case PARAMETER -> dto.setCascadeToParameter(attributeBody);
                case FUNCTION -> dto.setCascadeToFunction(attributeBody);
                case FLOW -> dto.setCascadeToFlow(attributeBody);
                case UTIL_FUNCTION -> dto.setCascadeToUtilFunction(attributeBody);
                case LITERAL -> dto.setLiteral(attributeBody);
            }
        } else {
            dto.setLiteral(attributeBody);
        }
        return dto;
    }
}
