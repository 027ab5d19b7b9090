/*
 * Decides whether an actual test result matches its expected value, dispatching on the runtime
 * type of the result. Numbers compare through a SimulationTolerance when one is given and
 * otherwise at 8 decimal places; dates compare at a precision inferred from the expected value;
 * ParamValue tables compare row by row and cell by cell through shared holder logic; arrays
 * recurse element by element. Types without a dedicated rule compare the TesterConverter values of
 * the result with the expected object, and lists, contexts and local dates compare by their
 * toString forms.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.utils.Convert;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.model.ObjectValueHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@Slf4j
class Verify {


    /**
     * Static utility; the throwing constructor blocks instantiation even through reflection.
     */
    private Verify() {
        throw new UnsupportedOperationException();
    }

    private static final TypeConverter type = TypeConverter.getInstance();

    private static final int VERIFICATION_NUMBER_PRECISION = 8;

    private static final int VERIFICATION_DATE_PRECISION = Calendar.SECOND;

    /**
     * Both null is a match and exactly one null is a mismatch. The first instanceof check the
     * result satisfies decides the comparison, and the expected value is converted to fit that
     * branch.
     */
    static boolean verify(Object expectedValue, Object resultValue, SimulationTolerance tolerance,
                          ColumnDelimiter columnDelimiter) {
        if (expectedValue == null && resultValue == null) {
            return true;
        } else if (expectedValue != null && resultValue != null) {

            if (resultValue instanceof ParamValue) {
                return verifyParamValues((ParamValue) expectedValue, (ParamValue) resultValue, tolerance);
            } else if (resultValue instanceof Number) {
                return verifyNumbers(Convert.convertToBigDecimal(expectedValue), Convert.convertToBigDecimal(resultValue), tolerance);
            } else if (resultValue instanceof Date) {
                return verifyDates(expectedValue, (Date) resultValue);
            } else if (resultValue instanceof Boolean) {
                // The expected value is parsed by TypeConverter from its string form, so an
                // expected string and an expected Boolean are handled alike.
                return resultValue.equals(type.getBoolean(expectedValue.toString()));
            } else if (resultValue instanceof Object[]) {
                // Element-wise comparison against the expected array string comes first; if it
                // fails, the result is converted through TesterConverter and compared whole
                // against the expected value as a second chance.
                boolean result = verifyPrimitiveArray(expectedValue, (Object[]) resultValue, tolerance, columnDelimiter);
                if (result) {
                    return result;
                }
                return Objects.equals(TesterConverter.convertResultValue(resultValue, columnDelimiter).getValues(),
                        expectedValue);
            } else if (resultValue instanceof List) {
                return verifyLists(expectedValue, resultValue);
            } else if (resultValue instanceof OblevikContext) {
                return checkAndVerifyContexts(expectedValue, resultValue);
            } else if (resultValue instanceof LocalDate) {
                return verifyLocalDate(expectedValue, resultValue);
            } else if (resultValue instanceof LocalDateTime) {
                return verifyLocalDateTime(expectedValue, resultValue);
            } else {
                // Objects.equals between the converted values and the raw expected object, so a
                // match needs expected to equal exactly what getValues returns.
                return Objects.equals(TesterConverter.convertResultValue(resultValue, columnDelimiter).getValues(),
                        expectedValue);
            }
        } else {
            return false;
        }
    }

    private static boolean verifyLocalDate(Object expectedValue, Object resultValue) {
        return verifyStrings(expectedValue.toString(), resultValue.toString());
    }

    private static boolean verifyLocalDateTime(Object expectedValue, Object resultValue) {
        return verifyStrings(expectedValue.toString(), resultValue.toString());
    }

    /**
     * Lists, like contexts and local dates, match only when their toString forms are identical, so
     * element order and formatting both count.
     */
    private static boolean verifyLists(Object expectedValue, Object resultValue) {
        return verifyStrings(expectedValue.toString(), resultValue.toString());
    }

    private static boolean checkAndVerifyContexts(Object expectedValue, Object resultValue) {
        return verifyStrings(expectedValue.toString(), resultValue.toString());
    }

    private static boolean verifyStrings(String expectedValue, String resultValue) {
        return StringUtils.equals(expectedValue, resultValue);
    }

    /**
     * Without tolerance both sides are rounded HALF_UP to 8 decimals and compared by value,
     * ignoring scale: 1.000000004 and 1 both become 1.00000000 and match, while 1.000000005 rounds
     * to 1.00000001 and does not.
     */
    private static boolean verifyNumbers(BigDecimal expectedValue, BigDecimal resultValue,
                                         SimulationTolerance tolerance) {
        if (tolerance != null) {
            return tolerance.isValidNumber(expectedValue, resultValue);
        } else {
            return expectedValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP).
                    compareTo(resultValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP)) == 0;
        }
    }

    /**
     * Precision comes from the expected date alone: the first non-zero field among
     * seconds-in-minute, minutes-in-hour and hours-in-day sets the unit both dates are truncated
     * to, and if all are zero only the day is compared. For example expected 10:30:00 has 0
     * seconds but 30 minutes, so both sides are cut to minutes and an actual 10:30:45 matches.
     * Milliseconds never take part.
     */
    private static boolean verifyDates(Date expectedIn, Date resultIn) {
        Date expected = expectedIn;
        Date result = resultIn;
        //TODO uwzglednic timezone
        if (DateUtils.getFragmentInSeconds(expected, Calendar.MINUTE) > 0L) {
            expected = DateUtils.truncate(expected, Calendar.SECOND);
            result = DateUtils.truncate(result, Calendar.SECOND);
        } else if (DateUtils.getFragmentInMinutes(expected, Calendar.HOUR_OF_DAY) > 0L) {
            expected = DateUtils.truncate(expected, Calendar.MINUTE);
            result = DateUtils.truncate(result, Calendar.MINUTE);
        } else if (DateUtils.getFragmentInHours(expected, Calendar.DAY_OF_YEAR) > 0L) { //godzina bez dnia
            expected = DateUtils.truncate(expected, Calendar.HOUR_OF_DAY);
            result = DateUtils.truncate(result, Calendar.HOUR_OF_DAY);
        } else {
            expected = DateUtils.truncate(expected, Calendar.DATE);
            result = DateUtils.truncate(result, Calendar.DATE);
        }

        return expected.compareTo(result) == 0;
    }

    /**
     * A String expected value is parsed with the patterns yyyy-MM-dd, yyyy-MM-dd HH:mm:ss and
     * yyyy-MM-dd HH:mm:ss.SSS, tried in turn; an unparseable string is logged and fails, and any
     * other expected type also fails.
     */
    private static boolean verifyDates(Object expectedValue, Date resultValue) {
        if (expectedValue instanceof Date) {
            return verifyDates((Date) expectedValue, resultValue);
        } else if (expectedValue instanceof String) {
            try {
                var date = DateUtils.parseDate((String) expectedValue, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd HH:mm:ss.SSS");
                return verifyDates(date, resultValue);
            } catch (ParseException e) {
                log.error("", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Row counts must match first, then each row's column count, then each cell's array flag;
     * arrays compare by length and element, scalars through verifyHolders, and the first mismatch
     * returns false.
     */
    private static boolean verifyParamValues(ParamValue expectedValue, ParamValue resultValue,
                                             SimulationTolerance tolerance) {
        if (expectedValue.size() != resultValue.size()) {
            log.trace("Row sizes different size1={},size2={}", expectedValue.size(), resultValue.size());
            return false;
        }

        var expectList = expectedValue.rows();
        var resultList = resultValue.rows();

        for (int rowIdx = 0; rowIdx < expectList.size(); rowIdx++) {
            MultiValue mv1 = expectList.get(rowIdx);
            MultiValue mv2 = resultList.get(rowIdx);
            if (mv1.size() != mv2.size()) {
                return false;
            }
            for (int colIdx = 0; colIdx < mv1.size(); colIdx++) {
                boolean array = mv1.isArray(colIdx);
                boolean array2 = mv2.isArray(colIdx);
                if (array2 != array) {
                    return false;
                } else if (array) {
                    ValueHolder[] array1 = mv1.getArray(colIdx);
                    ValueHolder[] array21 = mv2.getArray(colIdx);
                    if (!verifyHoldersArray(array1, array21, tolerance)) {
                        return false;
                    }
                } else {
                    var h1 = mv1.getHolder(colIdx);
                    var h2 = mv2.getHolder(colIdx);
                    if (!verifyHolders(h1, h2, tolerance)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * The first matching branch wins: identical value references, including two nulls, match at
     * once; then a numeric holder on either side forces a BigDecimal comparison, then a date
     * holder, then a boolean holder, then an ObjectValueHolder compares string forms; anything
     * else uses compareTo. Only one side needs the holder class, so a NumberHolder against another
     * holder is still compared as numbers.
     */
    private static boolean verifyHolders(ValueHolder vh1, ValueHolder vh2, SimulationTolerance tolerance) {
        if (vh1.getValue() == vh2.getValue()) {
            return true;
        } else if (isObjectsDigital(vh1, vh2)) {
            BigDecimal bd1 = vh1.getBigDecimal();
            BigDecimal bd2 = vh2.getBigDecimal();
            return verifyNumbers(bd1, bd2, tolerance);
        } else if (isObjectsDates(vh1, vh2)) {
            Date d1 = type.getDate(vh1);
            Date d2 = type.getDate(vh2);
            return verifyDates(d1, d2);
        } else if (isObjectsBool(vh1, vh2)) {
            Boolean bool1 = vh1.getBoolean();
            Boolean bool2 = vh2.getBoolean();
            return Objects.equals(bool1, bool2);
        } else if (vh1 instanceof ObjectValueHolder || vh2 instanceof ObjectValueHolder) {
            return Objects.equals(vh1.getString(), vh2.getString());
        } else {
            return vh1.compareTo(vh2) == 0;
        }
    }

    /**
     * Overload for Object[] input: elements of both arrays are cast to ValueHolder and compared
     * through verifyHolders up to vh1's length.
     */
    protected static boolean verifyHoldersArray(Object[] vh1, Object[] vh2, SimulationTolerance tolerance) {
        for (int i = 0; i < vh1.length; i++) {
            if (!verifyHolders((ValueHolder) vh1[i], (ValueHolder) vh2[i], tolerance)) {
                return false;
            }
        }
        return true;
    }

    private static boolean verifyHoldersArray(ValueHolder[] vh1, ValueHolder[] vh2, SimulationTolerance tolerance) {
        if (vh1.length != vh2.length) {
            return false;
        }
        for (int i = 0; i < vh1.length; i++) {
            if (!verifyHolders(vh1[i], vh2[i], tolerance)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The expected value must be a String, which ParamValueTransformer.extractArray splits into
     * elements; lengths must agree and each pair goes back through verify, so numbers inside
     * arrays still get tolerance or 8-decimal rounding.
     */
    private static boolean verifyPrimitiveArray(Object expectedArrayObject, Object[] resultArray,
                                                SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {
        Object[] primitives = ParamValueTransformer.extractArray((String) expectedArrayObject);
        if (primitives.length != resultArray.length) {
            return false;
        }
        for (int i = 0; i < resultArray.length; i++) {
            if (!verify(primitives[i], resultArray[i], tolerance, columnDelimiter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exact class checks, so a subclass of NumberHolder or IntegerHolder is not treated as numeric
     * here.
     */
    private static boolean isObjectsDigital(Object obj1, Object obj2) {
        return obj1.getClass() == NumberHolder.class || obj1.getClass() == IntegerHolder.class
                || obj2.getClass() == NumberHolder.class || obj2.getClass() == IntegerHolder.class;
    }

    private static boolean isObjectsDates(Object obj1, Object obj2) {
        return obj1.getClass() == DateHolder.class || obj2.getClass() == DateHolder.class;
    }

    private static boolean isObjectsBool(Object obj1, Object obj2) {
        return obj1.getClass() == BooleanHolder.class || obj2.getClass() == BooleanHolder.class;
    }

}
