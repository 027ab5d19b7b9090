/*
 * ParamValue tables are stringified by ResultValueConverter with the column delimiter; all other
 * values go to ResultUtil, which does not receive the delimiter.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.runtime.engine.core.output.ParamValue;

public class TesterStringifier {


    public static String stringify(Object input, ColumnDelimiter columnDelimiter) {
        if (input instanceof ParamValue) {
            return ResultValueConverter.convertToString(input, columnDelimiter);
        } else {
            return ResultUtil.valueToString(input);
        }
    }
}
