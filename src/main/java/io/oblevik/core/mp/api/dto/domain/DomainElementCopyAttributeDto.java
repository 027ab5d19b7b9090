/*
 * Gathers the attributes of one element for a copy choice, mapping each code to its value, group
 * name and group order, plus a multimap from group name to codes. Callers add attributes, mark
 * codes with setCopy, then read the chosen ones back through getChangedCodes. Attributes added
 * through addTheSameAttribute ignore setCopy and are never chosen. A null group name can be shown
 * as the localized "dotv.unsetGroupName" label, and getAttributesCodes maps that label back to
 * null.
 */
package io.oblevik.core.mp.api.dto.domain;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class DomainElementCopyAttributeDto {

    private final String elementCode;

    private String elementPath;

    public DomainElementCopyAttributeDto(final String elementCode) {
        this.elementCode = elementCode;
    }

    /**
     * Insertion order is kept, so getChangedCodes returns codes in the order they were added.
     */
    private final Map<String, AttrDto> attributes = new LinkedHashMap<>();

    /**
     * Keyed by the raw group name, null included; re-adding a code replaces its map entry but
     * lists the code again here, even under a different group.
     */
    private final Multimap<String, String> groupNamesToCodesMapping = ArrayListMultimap.create();

    public void addAttribute(final String code, final String value, final String groupName, final int groupOrder) {
        attributes.put(code, new AttrDto(value, groupName, groupOrder));
        groupNamesToCodesMapping.put(groupName, code);
    }

    /**
     * Same as addAttribute, except the entry is flagged so later setCopy calls leave it unchanged.
     */
    public void addTheSameAttribute(final String code, final String value, final String groupName, final int groupOrder) {
        attributes.put(code, new AttrDto(value, groupName, groupOrder).withTheSame());
        groupNamesToCodesMapping.put(groupName, code);
    }

    /**
     * Returns a HashSet, so group order is not defined; without the flag, a null group appears as
     * null.
     */
    public Set<String> getAttributesGroupNames(final boolean withDefaultNullRepresentation) {
        final Set<String> groupNames = new HashSet<>();
        for (final Map.Entry<String, AttrDto> entry : attributes.entrySet()) {
            String groupName = entry.getValue().getGroupName();
            if (withDefaultNullRepresentation && groupName == null) {
                groupName = Messages.message("dotv.unsetGroupName");
            }
            groupNames.add(groupName);
        }
        return groupNames;
    }

    /**
     * These per-code lookups expect a code that was added, since an unknown code yields null and
     * the call then throws NullPointerException.
     */
    public String getAttrValue(final String code) {
        return attributes.get(code).getAttrValue();
    }

    public String getAttrGroupName(final String code, final boolean withDefaultNullRepresentation) {
        final String groupName = attributes.get(code).getGroupName();
        return (withDefaultNullRepresentation && groupName == null) ? Messages.message("dotv.unsetGroupName") : groupName;
    }

    public int getAttributesQuantity() {
        return attributes.size();
    }

    /**
     * Collections.sort is stable, so codes a(2), b(1), c(2) added in that order come back as b, a,
     * c.
     */
    public List<String> getAttributeCodes() {
        final List<String> attributesCodes = new ArrayList<>(attributes.keySet());
        Collections.sort(attributesCodes, Comparator.comparingInt(o -> attributes.get(o).getGroupOrder()));
        return attributesCodes;
    }

    public boolean isTheSame(final String code) {
        return attributes.get(code).isTheSame();
    }

    public String getElementCode() {
        return elementCode;
    }

    /**
     * The Boolean is unboxed for AttrDto.setCopy, so passing null throws NullPointerException.
     */
    public void setCopy(final String code, final Boolean value) {
        attributes.get(code).setCopy(value);
    }

    public List<String> getChangedCodes() {
        final List<String> codes = new ArrayList<>();
        for (final Map.Entry<String, AttrDto> attr : attributes.entrySet()) {
            if (attr.getValue().isCopy()) {
                codes.add(attr.getKey());
            }
        }
        return codes;
    }

    /**
     * Turns the localized unset label back into the null key; an unknown group gives an empty
     * collection from the multimap.
     */
    public Collection<String> getAttributesCodes(final String group) {
        return groupNamesToCodesMapping.get(StringUtils.equals(Messages.message("dotv.unsetGroupName"), group) ? null : group);
    }

    public String getElementPath() {
        return elementPath;
    }

    public void setElementPath(final String elementPath) {
        this.elementPath = elementPath;
    }

    @Getter
    public static class AttrDto {

        private final String attrValue;
        private boolean copy;
        private boolean theSame;
        private int groupOrder;
        private String groupName;

        public AttrDto(final String attrValue, final String groupName, final int groupOrder) {
            this.attrValue = attrValue;
            this.groupName = groupName;
            this.groupOrder = groupOrder;
        }

        public AttrDto withTheSame() {
            this.theSame = true;
            return this;
        }

        /**
         * Ignored once theSame is set, so such attributes keep copy false and stay out of
         * getChangedCodes.
         */
        public void setCopy(final boolean copy) {
            if (!theSame) {
                this.copy = copy;
            }
        }
    }
}
