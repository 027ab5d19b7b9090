/*
 * Builds the XML-bound DomainTypes tree for one profile from stored domain types, their
 * collections and their attributes. export loads all three lists from the DAOs up front and runs
 * validate over the type codes before it converts anything, so one bad code stops the export
 * before any XML object is built. Each converted type then scans the full collection list and
 * attribute list and picks out entries by comparing their owning type's id with its own. The only
 * state is the three DAOs, which are injected through the Lombok-generated constructor.
 */
package io.oblevik.core.exports.domain.type;

import io.oblevik.core.dao.domain.DomainTypeAttributeDao;
import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.imports.xml.domain.AttributeType;
import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeAttributes;
import io.oblevik.core.imports.xml.domain.DomainTypeCollections;
import io.oblevik.core.imports.xml.domain.DomainTypes;
import io.oblevik.core.imports.xml.domain.TypeNature;
import io.oblevik.core.mp.api.dto.domain.AbstractCommonDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class DomainTypeExporter {

    /**
     * Checked against the whole code with matches(). A code must not start with a plus or minus,
     * and every character must be a word character, dot, hyphen, underscore or plus. For example
     * "order.item-2" passes, while "-item" and "order item" fail.
     */
    private static final Pattern ALLOWED_CODE_PATTERN = Pattern.compile("^(?!\\+|-)[\\w.\\-_+]+");

    private final DomainTypeDao domainTypeDao;

    private final DomainTypeAttributeDao domainTypeAttributeDao;

    private final DomainTypeCollectionDao domainTypeCollectionDao;

    /**
     * For each type, collections are attached before attributes, and the result keeps the type
     * order returned by the DAO. A profile with no types yields an empty DomainTypes.
     */
    public DomainTypes export(String profile) {
        List<DomainTypeDto> types = domainTypeDao.findAllByProfile(profile);
        List<DomainTypeCollection> collections = domainTypeCollectionDao.findCollectionInProfile(profile);
        List<DomainTypeAttribute> attributes = domainTypeAttributeDao.findAttributesInProfile(profile);
        List<DomainType> result = new ArrayList<>();

        validate(types);

        for (DomainTypeDto type : types) {

            DomainType xmlType = convertBasicTypeData(profile, type);
            addCollections(type.getId(), xmlType, collections);
            addAttributes(type.getId(), xmlType, attributes);
            result.add(xmlType);
        }

        DomainTypes typesResult = new DomainTypes();
        typesResult.getDomainType().addAll(result);
        return typesResult;
    }

    /**
     * Gathers every code that fails ALLOWED_CODE_PATTERN into one comma-separated list, so the
     * exception reports all offenders at once. For codes "a", "-b" and "c d" the message gets "-b,
     * c d". An empty list, or a list where every code is valid, gives an empty string and no
     * exception.
     */
    public void validate(List<DomainTypeDto> types) {
        String forbiddenCodes = types.stream()
                .map(AbstractCommonDto::getCode)
                .filter(c -> !ALLOWED_CODE_PATTERN.matcher(c).matches())
                .collect(Collectors.joining(", "));

        if (StringUtils.isNotEmpty(forbiddenCodes)) {
            String message = Messages.message("domain.export.forbidden.domainType.codes", forbiddenCodes);
            throw new ForbiddenDomainTypeCodeException(message);
        }
    }

    /**
     * Copies the scalar fields. The type nature is mapped by its enum constant name, and a null
     * nature leaves the XML field unset.
     */
    private DomainType convertBasicTypeData(String profileCode, DomainTypeDto type) {
        DomainType xmlType = new DomainType();
        xmlType.setProfile(profileCode);
        xmlType.setCode(type.getCode());
        xmlType.setName(type.getName());
        xmlType.setDescription(type.getDescription());
        xmlType.setRootType(type.isRootType());
        if (type.getTypeNature() != null) {
            xmlType.setTypeNature(TypeNature.fromValue(type.getTypeNature().name()));
        }
        return xmlType;
    }

    /**
     * Walks the profile-wide attribute list once per type, so the cost grows with types times
     * attributes. Order values are widened to BigInteger for the XML binding.
     */
    private void addAttributes(Integer id, DomainType xmlType, List<DomainTypeAttribute> attributes) {
        for (DomainTypeAttribute attr : attributes) {
            if (attr.getType().getId() == id) {
                io.oblevik.core.imports.xml.domain.DomainTypeAttribute xmlAttr = new io.oblevik.core.imports.xml.domain.DomainTypeAttribute();
                xmlAttr.setCode(attr.getCode());
                xmlAttr.setName(attr.getName());
                xmlAttr.setDescription(attr.getDescription());
                xmlAttr.setAttributeType(AttributeType.fromValue(attr.getAttrtype().name()));
                xmlAttr.setGroupOrder(BigInteger.valueOf(attr.getGroupOrder()));
                xmlAttr.setGroupName(attr.getGroupName());
                xmlAttr.setOrder(BigInteger.valueOf(attr.getAttrOrder()));

                // The default reference name is copied only together with a non-null default
                // reference type, which is mapped by its enum constant name.
                if (attr.getDefaultRefType() != null) {
                    xmlAttr.setDefaultRefName(attr.getDefaultRefName());
                    xmlAttr.setDefaultRefType(AttributeValueType.fromValue(attr.getDefaultRefType().name()));
                }

                // Created on the first matching attribute, so a type with no attributes keeps a
                // null wrapper.
                if (xmlType.getTypeAttributes() == null) {
                    xmlType.setTypeAttributes(new DomainTypeAttributes());
                }

                xmlType.getTypeAttributes().getTypeAttribute().add(xmlAttr);
            }
        }
    }

    /**
     * Works like addAttributes, but for collections. The referenced collection type is exported by
     * its code, not its id, and the wrapper is likewise created only on the first match.
     */
    private void addCollections(Integer id, DomainType xmlType, List<DomainTypeCollection> collections) {
        for (DomainTypeCollection collection : collections) {
            if (collection.getType().getId() == id) {
                io.oblevik.core.imports.xml.domain.DomainTypeCollection xmlCol = new io.oblevik.core.imports.xml.domain.DomainTypeCollection();
                xmlCol.setCode(collection.getCode());
                xmlCol.setName(collection.getName());
                xmlCol.setMultiple(collection.isMultiple());
                xmlCol.setVisible(collection.isVisible());
                xmlCol.setOrder(BigInteger.valueOf(collection.getCollOrder()));
                xmlCol.setCollectionTypeCode(collection.getCollectionType().getCode());

                if (xmlType.getTypeCollections() == null) {
                    xmlType.setTypeCollections(new DomainTypeCollections());
                }

                xmlType.getTypeCollections().getTypeCollection().add(xmlCol);
            }
        }
    }

}
