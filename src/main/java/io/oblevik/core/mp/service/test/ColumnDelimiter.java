/*
 * Column separators for delimited matrix text, each with the regex used to split on it. The bar is
 * escaped because a bare | means alternation in a regex, while comma is used as is.
 */
package io.oblevik.core.mp.service.test;

import lombok.Getter;

@Getter
public enum ColumnDelimiter {

    VERTICAL_BAR('|', "\\|"),
    COMMA(',');

    private final char delimiter;
    private final String regexPattern;

    ColumnDelimiter(char delimiter) {
        this(delimiter, String.valueOf(delimiter));
    }

    ColumnDelimiter(char delimiter, String regexPattern) {
        this.delimiter = delimiter;
        this.regexPattern = regexPattern;
    }

    public static ColumnDelimiter getDefaultDelimiter() {
        return VERTICAL_BAR;
    }

}
