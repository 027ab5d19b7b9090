/*
 * Imports the attributes of one XML domain type into the persisted attributes of the matching
 * domain type. Existing non-archived attributes are keyed by code, and each XML attribute is
 * matched by code or created. Its fields are overwritten only when DomainComparator reports a
 * difference, and it is then saved either way. Group orders already stored are gathered per group
 * name so that new attributes in a known group inherit them. Unmatched existing attributes are
 * queued on the import context for archiving when delete-unused is set.
 */
package io.oblevik.core.imports.domain.definition;

import io.oblevik.core.dao.domain.DomainTypeAttributeDao;
import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;
import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.domain.objects.DtaType;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.xml.DomainComparator;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeAttributes;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class DomainTypeAttributeImporter {

    private final DomainTypeAttributeDao domainTypeAttributeDao;

    void importAttributes(DomainType xmlType, io.oblevik.core.domain.objects.DomainType domainType, DomainImportContext ctx) {
        DomainImportStatus domainImportStatus = ctx.getDomainImportStatus();
        Map<String, DomainTypeAttribute> all = findAllByType(domainType);
        Map<String, Integer> attributeOrder = new HashMap<>();
        // computeIfAbsent keeps the first group order met for each group name, and a null group
        // name maps to "". Iteration follows the map's order, so with mixed orders inside one
        // group the value chosen is not fixed.
        for (DomainTypeAttribute attribute : all.values()) {
            String groupName = getGroupName(attribute.getGroupName());
            attributeOrder.computeIfAbsent(groupName, dummy -> attribute.getGroupOrder());
        }
        List<io.oblevik.core.imports.xml.domain.DomainTypeAttribute> atributes =
                Optional.ofNullable(xmlType.getTypeAttributes()).map(DomainTypeAttributes::getTypeAttribute).orElse(Collections.emptyList());
        for (io.oblevik.core.imports.xml.domain.DomainTypeAttribute xmlAttr : atributes) {
            domainImportStatus.incrementTypeAttribute();
            DomainTypeAttribute attribute = all.get(xmlAttr.getCode());
            boolean newAttribute = false;
            // An unsaved attribute is created with its type set. A repeated code later in the XML
            // also lands here, because the first match was already removed from the map.
            if (attribute == null) {
                attribute = new DomainTypeAttribute();
                attribute.setType(domainType);
                newAttribute = true;
            }
            if (DomainComparator.isEquals(attribute, xmlAttr)) {
                domainImportStatus.incrementTypeAttributeTheSame();
            } else {
                attribute.setCode(xmlAttr.getCode());
                attribute.setName(xmlAttr.getName());
                attribute.setDescription(xmlAttr.getDescription());
                Integer groupOrder = getGroupOrder(attributeOrder, xmlAttr);
                setOrder(xmlAttr, attribute, groupOrder);
                attribute.setAttrtype(getAttributeType(xmlAttr));
                attribute.setDefaultRefName(StringUtils.stripToNull(xmlAttr.getDefaultRefName()));
                setDefaultValue(xmlAttr, attribute);
                attribute.setGroupName(xmlAttr.getGroupName());
                // A scope message carrying the attribute code is recorded for every created or
                // changed attribute.
                domainImportStatus.addMessage(Messages.message("domain.import.typeScope"), xmlAttr.getCode());
                domainImportStatus.incrementTypeAttributeChanged(newAttribute);
            }
            // save runs even for unchanged attributes.
            domainTypeAttributeDao.save(attribute);
            all.remove(xmlAttr.getCode());
        }

        if (ctx.getImportConfiguration().isDeleteUnused()) {
            ctx.addAllDomainTypeAttributesToDelete(all.values());
        }
    }

    private Map<String, DomainTypeAttribute> findAllByType(io.oblevik.core.domain.objects.DomainType domainType) {
        // Collectors.toMap throws IllegalStateException if two non-archived attributes of the type
        // share a code.
        return domainTypeAttributeDao.findAllByTypeAndArchiveFalse(domainType).stream()
                .collect(Collectors.toMap(DomainTypeAttribute::getCode, Function.identity()));
    }

    private DtaType getAttributeType(io.oblevik.core.imports.xml.domain.DomainTypeAttribute xmlAttr) {
        // The XML enum name, lowercased, must name a DtaType constant; for example TEXT looks up
        // text. Otherwise valueOf throws IllegalArgumentException.
        return DtaType.valueOf(xmlAttr.getAttributeType().name().toLowerCase());
    }

    private String getGroupName(String groupName) {
        return groupName == null ? "" : groupName;
    }

    private Integer getGroupOrder(Map<String, Integer> attrOrder, io.oblevik.core.imports.xml.domain.DomainTypeAttribute xmlAttr) {
        return attrOrder.get(getGroupName(xmlAttr.getGroupName()));
    }

    private void setOrder(io.oblevik.core.imports.xml.domain.DomainTypeAttribute xmlAttr,
                          DomainTypeAttribute attribute,
                          Integer groupOrder) {
        // A null XML order leaves the stored attribute order as it is.
        if (xmlAttr.getOrder() != null) {
            attribute.setAttrOrder(xmlAttr.getOrder().intValue());
        }
        if (xmlAttr.getGroupOrder() != null) {
            attribute.setGroupOrder(xmlAttr.getGroupOrder().intValue());
        } else {
            // Without an explicit XML group order, only an unsaved attribute (id 0) inherits its
            // group's stored order. For example, a new attribute in group "main", where existing
            // ones have group order 2, gets 2. Existing attributes keep their own group order.
            if (attribute.getId() == 0 && groupOrder != null) {
                attribute.setGroupOrder(groupOrder);
            }
        }
    }

    private void setDefaultValue(io.oblevik.core.imports.xml.domain.DomainTypeAttribute xmlAttr,
                                 DomainTypeAttribute attribute) {
        // The default reference type is mapped by identical enum name, and a missing XML value
        // clears it to null.
        if (xmlAttr.getDefaultRefType() != null) {
            attribute.setDefaultRefType(DomainObjectTypeAttributeValueType.valueOf(xmlAttr.getDefaultRefType().name()));
        } else {
            attribute.setDefaultRefType(null);
        }
    }

}
