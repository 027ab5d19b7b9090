package io.oblevik.core.mp.service.converter;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

/**
 * The yes/no flag cells of the context-model sheets: written as the common.capital.yes / no
 * messages; read back case-insensitively (also "yes" and "true"), anything else meaning no.
 */
public class BooleanToYesNoStringConverter extends AbstractModelConverter<Boolean, String> {

    @Override
    public Boolean toModel(String text) {
        if (text == null) {
            return Boolean.FALSE;
        }
        String t = text.trim();
        return t.equalsIgnoreCase(Messages.message("common.capital.yes"))
                || t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("true");
    }

    @Override
    public String toDto(Boolean value) {
        return Boolean.TRUE.equals(value) ? Messages.message("common.capital.yes") : Messages.message("common.capital.no");
    }
}
