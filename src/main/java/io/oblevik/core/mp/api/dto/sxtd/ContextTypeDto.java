/*
 * Carries a context type: its GMO domain table name, limited to 50 characters under bean
 * validation, and a contextModel flag on top of AbstractModelElementDto. The table name setter and
 * null-safe getter go through the same inherited helpers that ContextAttributeDto uses for its
 * column name.
 */
package io.oblevik.core.mp.api.dto.sxtd;

import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Context Type object. It represents domain elements and serves resource of attributes.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ContextTypeDto extends AbstractModelElementDto implements Serializable {

    private static final long serialVersionUID = 2451044126353654218L;
    
    /**
     * Name of the corresponding GMO domain table.
     */
    @Size(max = 50)
    private String gmoTableName;

    private boolean contextModel;
    
    public ContextTypeDto(Integer id, Date createdDate, Date modifiedDate) {
        super(id, createdDate, modifiedDate);
    }

    public void setGmoTableName(String gmoColumnName) {
        // The stored table name is the inherited helper's result for the argument; @Size is
        // checked only when the bean is validated, not by this setter.
        this.gmoTableName = setGmoTableNameByColumnName(gmoColumnName);
    }
    
    public String getGmoTableNameNullSafe() {
        return getGmoTableNullSafe(gmoTableName);
    }
    
}
