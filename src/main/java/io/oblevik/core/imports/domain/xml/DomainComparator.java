/*
 * Decides, for each kind of domain object, whether an XML entry would change the stored object; an
 * importer can count it as unchanged when the answer is true. Text fields go through one helper
 * that treats null and "" alike, while enums on the two sides belong to different types and are
 * compared by name. Orders missing from the XML count as equal. Elements are first matched by
 * code, region and version, and attribute values are rebuilt in the form they would be stored in
 * before comparing.
 */
package io.oblevik.core.imports.domain.xml;

import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeElementValueType;
import org.apache.commons.lang3.StringUtils;

import java.math.BigInteger;
import java.util.Objects;

/**
 * "Is there anything to write" checks of the domain import: each compares exactly the fields the
 * matching importer copies from the XML. Empty and missing texts are taken as equal.
 */
public final class DomainComparator {

    /**
     * Used only to drop a trailing separator from reference paths.
     */
    private static final String PATH_SEPARATOR = "/";

    /**
     * Static helpers only; never instantiated.
     */
    private DomainComparator() {
    }

    public static boolean isEquals(io.oblevik.core.domain.objects.DomainType type,
                                   io.oblevik.core.imports.xml.domain.DomainType xml) {
        // Type nature is compared by enum constant name, because stored and XML enums are
        // different classes; a null on both sides counts as equal.
        return same(type.getCode(), xml.getCode())
                && same(type.getName(), xml.getName())
                && same(type.getDescription(), xml.getDescription())
                && type.isRootType() == xml.isRootType()
                && Objects.equals(type.getTypeNature() == null ? null : type.getTypeNature().name(),
                xml.getTypeNature() == null ? null : xml.getTypeNature().name());
    }

    /**
     * A missing XML order keeps the stored one, so it never makes a difference.
     */
    public static boolean isEquals(io.oblevik.core.domain.objects.DomainTypeCollection collection,
                                   io.oblevik.core.imports.xml.domain.DomainTypeCollection xml) {
        // A stored collection without a type object gives a null code, which same() then treats
        // like an empty XML code.
        String collectionTypeCode = collection.getCollectionType() == null ? null : collection.getCollectionType().getCode();
        return same(collection.getCode(), xml.getCode())
                && same(collection.getName(), xml.getName())
                && collection.isVisible() == xml.isVisible()
                && collection.isMultiple() == xml.isMultiple()
                && sameOrder(collection.getCollOrder(), xml.getOrder())
                && same(collectionTypeCode, xml.getCollectionTypeCode());
    }

    /**
     * Compares the attribute type and default reference type by enum name; the default reference
     * name has surrounding whitespace stripped on the XML side only.
     */
    public static boolean isEquals(io.oblevik.core.domain.objects.DomainTypeAttribute attribute,
                                   io.oblevik.core.imports.xml.domain.DomainTypeAttribute xml) {
        String attrType = attribute.getAttrtype() == null ? null : attribute.getAttrtype().name();
        // Lowercased on the XML side only, so it matches only when the stored constant's name is
        // the lowercase form of the XML one, e.g. XML TEXT against stored text.
        String xmlAttrType = xml.getAttributeType() == null ? null : xml.getAttributeType().name().toLowerCase();
        String defaultRefType = attribute.getDefaultRefType() == null ? null : attribute.getDefaultRefType().name();
        String xmlDefaultRefType = xml.getDefaultRefType() == null ? null : xml.getDefaultRefType().name();
        return same(attribute.getCode(), xml.getCode())
                && same(attribute.getName(), xml.getName())
                && same(attribute.getDescription(), xml.getDescription())
                && sameOrder(attribute.getAttrOrder(), xml.getOrder())
                && sameOrder(attribute.getGroupOrder(), xml.getGroupOrder())
                && Objects.equals(attrType, xmlAttrType)
                && same(attribute.getDefaultRefName(), StringUtils.stripToNull(xml.getDefaultRefName()))
                && Objects.equals(defaultRefType, xmlDefaultRefType)
                && same(attribute.getGroupName(), xml.getGroupName());
    }

    public static boolean isEquals(DomainElementDto element, DomainElement xml) {
        // Identity is checked first, so a code or region mismatch short-circuits before the name
        // and description comparison.
        return isCodeAndRegionEqual(element, xml)
                && same(element.getName(), xml.getName())
                && same(element.getDescription(), xml.getDescription());
    }

    /**
     * True when the XML element describes the same stored element (same code, same region and,
     * when the XML names one, the same version), which is then updated in place.
     */
    public static boolean isCodeAndRegionEqual(DomainElementDto element, DomainElement xml) {
        if (!same(element.getCode(), xml.getCode())) {
            return false;
        }
        String xmlRegion = StringUtils.trimToNull(xml.getRegionCode());
        // Blank or missing XML region: it matches only a global stored element.
        if (xmlRegion == null) {
            return element.isGlobal();
        }
        // Regional XML entry: a global stored element or a different region never matches.
        if (element.isGlobal() || !same(element.getRegionCode(), xmlRegion)) {
            return false;
        }
        // A blank XML version matches any stored version of that region; otherwise the stored
        // region number must equal the XML version, e.g. "3" against "3".
        return StringUtils.isBlank(xml.getVersionNumber()) || same(element.getRegionNumber(), xml.getVersionNumber());
    }

    /**
     * The stored value against the value the import would store (type prefix, a space, the name).
     */
    public static boolean isEquals(DomainElementAttributeDto attribute, DomainAttribute xml) {
        // Example: a LITERAL or missing type with name abc gives "abc"; any other type gives its
        // prefix, a space, then abc.
        return same(attribute.getValue(), attributeValue(xml.getRefType(), xml.getRefName()));
    }

    public static boolean isEquals(DomainElementExtraAttrDto attribute, DomainExtraAttribute xml) {
        // A missing type on either side counts as LITERAL, and types are compared by constant
        // name; the stored value is compared without its prefix.
        AttributeValueType xmlType = xml.getRefType() == null ? AttributeValueType.LITERAL : xml.getRefType();
        String storedType = attribute.getValueType() == null ? AttributeValueType.LITERAL.name() : attribute.getValueType().name();
        return same(attribute.getName(), xml.getName())
                && same(attribute.getDescription(), xml.getDescription())
                && same(attribute.getType(), xml.getAttrType())
                && storedType.equals(xmlType.name())
                && same(attribute.getValueWithOutPrefix(), xml.getAttrValue());
    }

    public static boolean isEquals(DomainReferenceDto reference, Reference xml) {
        // One trailing "/" is ignored, so "/a[x]/" equals "/a[x]"; the collection code is compared
        // only when the XML gives one.
        return same(withoutTrailingSeparator(reference.getPath()), withoutTrailingSeparator(xml.getPath()))
                && (xml.getCollectionCode() == null || same(reference.getCollectionCode(), xml.getCollectionCode()));
    }

    private static String attributeValue(AttributeValueType refType, String refName) {
        if (refType == null || refType == AttributeValueType.LITERAL) {
            return refName;
        }
        // The prefix comes from the stored-side enum constant with the same name as the XML type.
        return DomainTypeElementValueType.valueOf(refType.name()).getPrefix() + " " + refName;
    }

    private static String withoutTrailingSeparator(String path) {
        // Removes only one trailing separator; null passes through unchanged.
        return path != null && path.endsWith(PATH_SEPARATOR) ? path.substring(0, path.length() - 1) : path;
    }

    private static boolean sameOrder(int stored, BigInteger xml) {
        // A null XML order is always equal; otherwise the XML value is compared as an int.
        return xml == null || xml.intValue() == stored;
    }

    private static boolean same(String a, String b) {
        // Only "" is folded into null, so " " still differs from "" and from null.
        return Objects.equals(StringUtils.defaultIfEmpty(a, null), StringUtils.defaultIfEmpty(b, null));
    }
}
