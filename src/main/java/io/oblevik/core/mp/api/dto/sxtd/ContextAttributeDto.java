/*
 * Carries a context attribute: the id of its containing type, its data type, a multivalue flag and
 * GMO persistence settings. setGmoPersistence stores the given value (null becomes NO) and then
 * applies two rules in order. The first may raise it to YES, and the second may turn that YES into
 * GENERIC. Both rules read dataType and multivalue as they are at that moment, so those should be
 * set first; their plain setters do not re-run the rules. Column name handling goes through
 * helpers inherited from AbstractModelElementDto.
 */
package io.oblevik.core.mp.api.dto.sxtd;

import io.oblevik.runtime.sandbox.SandboxAttrGmoPersistence;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Context attribute object. It represents atomic features extracted from domain.
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public class ContextAttributeDto extends AbstractModelElementDto implements Serializable {

    private static final long serialVersionUID = -7768556717165822526L;

    private Integer containingTypeId;
    private ContextDataTypeDto dataType;
    private boolean multivalue = false;
    private SandboxAttrGmoPersistence gmoPersistence;
    private String gmoColumnName;

    public ContextAttributeDto(Integer id, Date createdDate, Date modifiedDate) {
        super(id, createdDate, modifiedDate);
    }

    /**
     * Sets the new value of being persisted to GMO and adjust the values of other fields according to new GMO persistence value
     *
     * @param gmo the new GMO persistence
     */
    public void setGmoPersistence(SandboxAttrGmoPersistence gmo) {
        // Order matters: setSimpleType can act on a YES that setEntityType just set. For example,
        // with multivalue true, a SMART_PARAM data type and GENERIC passed, the first rule gives
        // YES and the second turns it back to GENERIC.
        this.gmoPersistence = (gmo != null) ? gmo : SandboxAttrGmoPersistence.NO;
        setEntityType();
        setSimpleType();
    }

    private void setEntityType() {
        // A sandbox-defined data type or a multivalue attribute forces YES unless persistence is
        // NO; for example, a sandbox type passed GENERIC ends as YES.
        if ((dataType != null && dataType.isDefinedBySandbox() || isMultivalue()) && gmoPersistence != SandboxAttrGmoPersistence.NO) {
            gmoPersistence = SandboxAttrGmoPersistence.YES;
        }
    }

    private void setSimpleType() {
        // Only a YES is downgraded; a SMART_PARAM type passed NO stays NO.
        if (dataType != null && dataType.isDefinedBySmartParam() && gmoPersistence == SandboxAttrGmoPersistence.YES) {
            gmoPersistence = SandboxAttrGmoPersistence.GENERIC;
        }
    }

    /**
     * Unlike setSimpleType, this ignores persistence, and a missing data type also counts as
     * simple.
     */
    public boolean isSimpleType() {
        return getDataType() == null || getDataType().isDefinedBySmartParam();
    }

    public void setGmoColumnName(String gmoColumnName) {
        // Stores whatever the inherited helper returns for the given name, which need not be the
        // argument itself.
        this.gmoColumnName = setGmoTableNameByColumnName(gmoColumnName);
    }

    public String getGmoColumnNameNullSafe() {
        return getGmoTableNullSafe(gmoColumnName);
    }
}
