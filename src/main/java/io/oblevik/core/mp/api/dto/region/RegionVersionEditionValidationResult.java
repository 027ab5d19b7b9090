/*
 * Wraps the list of items that block region version edition. The result is valid when the list is
 * empty, and otherwise it renders a localized HTML message.
 */
package io.oblevik.core.mp.api.dto.region;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@AllArgsConstructor
public class RegionVersionEditionValidationResult {

    private List<String> editionDisabled;

    /**
     * Indicates whether edition of region version is valid.
     */
    public boolean isValid() {
        // A null list throws NullPointerException here, whereas getHtmlError treats null as empty
        // and returns an empty string.
        return editionDisabled.isEmpty();
    }

    /**
     * Returns HTML representation of errors if any.
     */
    public String getHtmlError() {
        StringBuilder buffer = new StringBuilder();
        if (CollectionUtils.isNotEmpty(editionDisabled)) {
            // The list's toString, such as "[A, B]", fills the message's placeholder, and the
            // break tag ends the line.
            buffer.append(Messages.message("region.validation.editionBlocked", new Object[] {this.editionDisabled.toString()}));
            buffer.append("<br>");
        }
        return buffer.toString();
    }

    public List<String> getEditionDisabled() {
        // Returns a read-only view of the held list.
        return Collections.unmodifiableList(editionDisabled);
    }
}
