package io.oblevik.core.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Common part of the context (sandbox) model elements: id, name, description and timestamps.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public abstract class AbstractModelElementDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    private Date createdDate;
    private Date modifiedDate;

    protected AbstractModelElementDto(Integer id, Date createdDate, Date modifiedDate) {
        this.id = id;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
    }

    /**
     * Normalises a GMO table or column name as given by a user or a spreadsheet cell: trimmed,
     * blank meaning none.
     */
    protected String setGmoTableNameByColumnName(String name) {
        return StringUtils.trimToNull(name);
    }

    /** The name, or an empty string when there is none. */
    protected String getGmoTableNullSafe(String name) {
        return name == null ? "" : name;
    }
}
