/*
 * Open-element data for a slave element. Its title switches to a localized new-element message
 * when the element is being created, and otherwise falls back to the parent's title.
 */
package io.oblevik.core.mp.api.dto.parameter.slave;

import io.oblevik.core.mp.api.dto.worksession.OpenElementDto;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

public class OpenSlaveElementDto extends OpenElementDto {
    private boolean newElement;

    public OpenSlaveElementDto(int selectedElementId, String selectedElementName, int activeElementId, boolean newElement) {
        super(selectedElementId, selectedElementName, activeElementId);
        this.newElement = newElement;
    }

    @Override
    public String getTitle() {
        if (newElement) {
            return Messages.message("parametrization.parameters.slave.new");
        }
        return super.getTitle();
    }
}
