/*
 * Holds a default value as a reference type plus a name, and converts it to and from one text
 * form. In that form, "$p " marks parameters, "$f " functions, "$u " util functions and "$w "
 * flows, and literals carry no prefix. setBasedOnValue parses the text into refType and refName,
 * and getValue rebuilds it. A null refType means the value is empty.
 */
package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class DomainTypeValueDto {

    @Setter
    private DomainObjectTypeAttributeValueType refType;

    @Setter
    private String refName;

    /**
     * This package-private constructor leaves both fields null, so the value starts empty.
     */
    DomainTypeValueDto() {
    }

    public DomainTypeValueDto(DomainObjectTypeAttributeValueType refType, String refName) {
        this.refType = refType;
        this.refName = StringUtils.trimToNull(refName);
    }

    public String getValue() {
        // If either part is missing, there is no text form.
        if (refType == null || refName == null) {
            return null;
        }
        // A name that already begins with a known prefix is returned unchanged, so the prefix is
        // never doubled; for example, refName "$p rate" stays "$p rate".
        if (refNameContainsAnyPrefix()) {
            return refName;
        }
        // For example, FUNCTION with "calc" gives "$f calc"; LITERAL and any other type add
        // nothing.
        return getPrefix(refType) + refName;
    }

    private boolean refNameContainsAnyPrefix() {
        return DomainTypeElementValueType.containsAnyPrefix(refName);
    }

    public void setBasedOnValue(String text) {
        if (StringUtils.isNotBlank(text)) {
            String value = text.trim();
            // Prefixes are checked in the order PARAMETER, FUNCTION, UTIL_FUNCTION, FLOW; the
            // prefix is cut off and the rest trimmed, so " $w  step " gives FLOW and "step". Text
            // that matches none becomes a LITERAL, kept whole after trimming.
            if (value.startsWith(DomainTypeElementValueType.PARAMETER.getPrefix())) {
                this.refType = DomainObjectTypeAttributeValueType.PARAMETER;
                this.refName = value.substring(DomainTypeElementValueType.PARAMETER.getPrefix().length()).trim();
            } else if (value.startsWith(DomainTypeElementValueType.FUNCTION.getPrefix())) {
                this.refType = DomainObjectTypeAttributeValueType.FUNCTION;
                this.refName = value.substring(DomainTypeElementValueType.FUNCTION.getPrefix().length()).trim();
            } else if (value.startsWith(DomainTypeElementValueType.UTIL_FUNCTION.getPrefix())) {
                this.refType = DomainObjectTypeAttributeValueType.UTIL_FUNCTION;
                this.refName = value.substring(DomainTypeElementValueType.UTIL_FUNCTION.getPrefix().length()).trim();
            } else if (value.startsWith(DomainTypeElementValueType.FLOW.getPrefix())) {
                this.refType = DomainObjectTypeAttributeValueType.FLOW;
                this.refName = value.substring(DomainTypeElementValueType.FLOW.getPrefix().length()).trim();
            } else {
                this.refType = DomainObjectTypeAttributeValueType.LITERAL;
                this.refName = value;
            }
        } else {
            // Null or blank text clears the value, which makes isEmpty true.
            this.refName = null;
            this.refType = null;
        }
    }

    public boolean isEmpty() {
        return refType == null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + ((refName == null) ? 0 : refName.hashCode());
        result = prime * result + ((refType == null) ? 0 : refType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DomainTypeValueDto other = (DomainTypeValueDto) obj;
        // A null name and an empty name are treated as equal here.
        if (StringUtils.isEmpty(refName)) {
            if (StringUtils.isNotEmpty(other.refName))
                return false;
        } else if (!refName.equals(other.refName)) {
            return false;
        }
        if (refType != other.refType) {
            return false;
        }
        if (StringUtils.isEmpty(refName)) {
            if (StringUtils.isNotEmpty(other.refName))
                return false;
        } else if (!refName.equals(other.refName)) {
            return false;
        }
        return true;
    }

    /**
     * Built prefixes end in a space, while setBasedOnValue matches the bare prefix and trims what
     * follows, so "$p name" parses back to the name "name".
     */
    private String getPrefix(DomainObjectTypeAttributeValueType type) {
        String prefix;
        switch (type) {
            case PARAMETER:
                prefix = "$p ";
                break;
            case FUNCTION:
                prefix = "$f ";
                break;
            case UTIL_FUNCTION:
                prefix = "$u ";
                break;
            case FLOW:
                prefix = "$w ";
                break;
            default:
                prefix = "";
                break;
        }
        return prefix;
    }
}
