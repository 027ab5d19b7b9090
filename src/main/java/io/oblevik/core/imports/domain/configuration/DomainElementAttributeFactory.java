/*
 * Builds an attribute DTO from an XML attribute. The id comes from the matching type attribute
 * when one exists. The stored value is the XML reference name, prefixed according to its reference
 * type.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeElementValueType;

import org.springframework.stereotype.Component;

@Component
class DomainElementAttributeFactory {

    /**
     * typeAttr may be null, which leaves the id unset, as for an attribute with no type
     * definition.
     */
    DomainElementAttributeDto create(DomainAttribute xmlAttr, DomainTypeAttributeDto typeAttr) {
        DomainElementAttributeDto dto = new DomainElementAttributeDto();

        if (typeAttr != null) {
            dto.setId(typeAttr.getId());
        }

        setAttributeValue(xmlAttr, dto);

        return dto;
    }

    /**
     * LITERAL and a null type keep refName as it is; the other four types prepend their value
     * type's prefix and a space, so PARAMETER with name n yields the PARAMETER prefix, a space,
     * then n; an enum constant not listed leaves the value unset.
     */
    private void setAttributeValue(DomainAttribute xmlAttr, DomainElementAttributeDto dto) {
        AttributeValueType refType = xmlAttr.getRefType();
        if (refType != null) {
            switch (refType) {
                case LITERAL -> {
                    dto.setValue(xmlAttr.getRefName());
                }
                case PARAMETER -> {
                    dto.setValue(DomainTypeElementValueType.PARAMETER.getPrefix() + " " + xmlAttr.getRefName());
                }
                case FUNCTION -> {
                    dto.setValue(DomainTypeElementValueType.FUNCTION.getPrefix() + " " + xmlAttr.getRefName());
                }
                case FLOW -> {
                    dto.setValue(DomainTypeElementValueType.FLOW.getPrefix() + " " + xmlAttr.getRefName());
                }
                case UTIL_FUNCTION -> {
                    dto.setValue(DomainTypeElementValueType.UTIL_FUNCTION.getPrefix() + " " + xmlAttr.getRefName());
                }
            }
        } else {
            dto.setValue(xmlAttr.getRefName());
        }
    }
}
