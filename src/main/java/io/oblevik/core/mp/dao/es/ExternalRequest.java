/*
 * Wraps one cell of a level-value row; setValuePointer replaces it with "@" plus the external id
 * and keeps the old value in prev.
 */
package io.oblevik.core.mp.dao.es;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class ExternalRequest {

    private final String row[];
    private final int levelIndex;
    @Getter
    private final int externalId;
    @Getter
    private String prev;

    public ExternalRequest(String[] row, int levelIndex, int externalId) {
        this.row = row;
        this.levelIndex = levelIndex;
        this.externalId = externalId;
    }

    public String getValue() {
        return exists(levelIndex) ? row[levelIndex] : null;
    }

    public void setValuePointer() {
        if (exists(levelIndex)) {
            prev = getValue();
            row[levelIndex] = "@" + externalId;
        }
    }

    public String getRowAsString() {
        return StringUtils.join(row, ';');
    }

    private boolean exists(int levelIndex) {
        return row != null && levelIndex < row.length;
    }
}
