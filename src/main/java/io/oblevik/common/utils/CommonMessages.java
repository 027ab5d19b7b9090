package io.oblevik.common.utils;

import java.util.ListResourceBundle;

/**
 * Default (English) texts of the common messages; a CommonMessages_xx class or properties file adds
 * a language.
 */
public class CommonMessages extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
                {"parameter.not.uniques.code.ignore.case.exception",
                        "A parameter with code {0} already exists (codes are compared ignoring case)"},
                {"parameter.with.not.allowed.char.in.level.code.exception",
                        "Parameter {0} has level codes with characters that are not allowed: {1}"},
        };
    }
}
