/*
 * Carries a domain element between layers, adding region, session, type, profile and copy data
 * plus attribute, extra-attribute and reference lists to the basic element fields. The explicit
 * setters for the two attribute lists raise a modified flag, so a consumer can tell a list that
 * was supplied from one never set. The list getters never return null: they create the list on
 * first access.
 */
package io.oblevik.core.mp.api.dto.domain;

import io.oblevik.core.domain.objects.TypeNature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class DomainElementDto extends DomainElementBasicDto {

    private boolean editionDisable;

    private String regionVersionInfo;

    private String regionNumber;

    private String iconName;

    private TypeNature typeNature;

    private String collectionTypeCode;

    private boolean isMultiCollection;

    private Integer sessionId;

    private Integer copyFromId;

    private String profileCode;

    /**
     * Both flags start false and are raised only by the explicit setters below, so filling the
     * list returned by a getter leaves them false.
     */
    private boolean attributesModified = false;
    private boolean extraAttrModified = false;

    protected List<DomainElementAttributeDto> attributes;

    protected List<DomainElementExtraAttrDto> extraAttributes;

    @Setter
    private List<DomainReferenceDto> references;

    public DomainElementDto() {
    }

    public DomainElementDto(String code) {
        super(code);
    }

    public DomainElementDto(Integer id, String code, String name, String description,
                            boolean head, Integer versionId, String regionCode) {
        super(id, code, name, description, head, versionId, regionCode);
    }

    public boolean isProduct() {
        return typeNature == TypeNature.PRODUCT;
    }

    /**
     * Any call marks the list modified, even one passing null or the same list.
     */
    public void setAttributes(List<DomainElementAttributeDto> attributes) {
        this.attributesModified = true;
        this.attributes = attributes;
    }

    /**
     * Creates and stores a mutable list on first access, so adding to the result changes this
     * object without raising attributesModified.
     */
    public List<DomainElementAttributeDto> getAttributes() {
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        return attributes;
    }

    public void setExtraAttributes(List<DomainElementExtraAttrDto> extraAttributes) {
        this.extraAttributes = extraAttributes;
        this.extraAttrModified = true;
    }

    public List<DomainElementExtraAttrDto> getExtraAttributes() {
        if (extraAttributes == null) {
            extraAttributes = new ArrayList<>();
        }
        return extraAttributes;
    }

    /**
     * The fallback is Collections.emptyList(), which is immutable, so adding to it throws
     * UnsupportedOperationException; call setReferences with a mutable list before adding.
     */
    public List<DomainReferenceDto> getReferences() {
        if (references == null) {
            references = Collections.emptyList();
        }
        return references;
    }

    /**
     * Only a null region number counts as global; an empty string counts as regional.
     */
    public boolean isGlobal() {
        return Objects.isNull(regionNumber);
    }
}
