/*
 * Measures how far an actual test value is from the expected one, choosing the method by the
 * actual value's type. Numbers give an absolute difference or a percentage, dates give the sign of
 * a comparison at second precision, strings give the differing tail, and ParamValue matrices are
 * compared cell by cell into text. The expected value is first brought to the same form: a
 * BigDecimal, a parsed date, or a ParamValue built from delimited text. A shape mismatch between
 * matrices yields a localized message instead of figures.
 */
package io.oblevik.core.mp.service.test;

import static io.oblevik.core.mp.service.test.ParamValueTransformer.transformStringToParamValue;
import static io.oblevik.core.utils.Convert.convertToBigDecimal;
import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;
import static java.math.RoundingMode.HALF_UP;
import static org.apache.commons.lang3.time.DateUtils.truncate;
import static org.apache.commons.lang3.time.DateUtils.truncatedCompareTo;

import io.oblevik.core.mp.service.test.ParamValueTransformer.TransformAttributes;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@Slf4j
public class OddsCalculator {
    private static final BigDecimal PERCENT_VALUE = new BigDecimal("100");
    /**
     * This is the scale for every number comparison: values are rounded half-up to six decimal
     * places.
     */
    private final static int VERIFICATION_NUMBER_PRECISION = 6;
    /**
     * Dates are truncated to whole seconds, so millisecond differences are ignored.
     */
    private final static int VERIFICATION_DATE_PRECISION = Calendar.SECOND;
    private final static String DIFFERENT_MATRIX_SIZE_MESSAGE_KEY = "test.runner.export.differentMatrixSize";

    private OddsCalculator() {
        throw new IllegalStateException("util class");
    }

    /**
     * Only resultValue's type picks the branch, and a null or unhandled result type returns null.
     * In the String branch the expected value is cast to String. StringUtils.difference then
     * returns the result's text from the first differing character, so "abc" against "abd" gives
     * "d", and equal strings give an empty string.
     */
    public static Object calculate(Object expectedValue, Object resultValue, ColumnDelimiter columnDelimiter, VerificationType verificationType) {
        if (expectedValue == null && resultValue == null) {
            return null;
        }
        if (resultValue instanceof Number) {
            return calculateNumbers(convertToBigDecimal(expectedValue), convertToBigDecimal(resultValue), verificationType);
        } else if (resultValue instanceof Date) {
            return calculateDates(expectedValue, (Date) resultValue);
        } else if (resultValue instanceof String) {
            return StringUtils.difference((String) expectedValue, (String) resultValue);
        } else if (resultValue instanceof ParamValue convertedResultValue) {
            ParamValue convertedExpectedValue = transformStringToParamValue(new TransformAttributes((String) expectedValue, columnDelimiter), convertedResultValue);
            return calculateParamValues(convertedExpectedValue, convertedResultValue, columnDelimiter, verificationType);
        }

        return null;
    }

    /**
     * A missing expected value counts as zero. ABSOLUTE returns the absolute difference, with both
     * values rounded to six places. Otherwise the result is a relative deviation in percent:
     * expected 200 with result 210 or 190 gives 10/200 = 0.050000, times 100 = 5.000000.
     */
    private static Object calculateNumbers(BigDecimal expectedValue, BigDecimal resultValue, VerificationType verificationType) {
        if (expectedValue == null) {
            expectedValue = BigDecimal.ZERO;
        }
        expectedValue = expectedValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP);
        if (verificationType == VerificationType.ABSOLUTE) {
            BigDecimal diff = resultValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP)
                    .subtract(expectedValue);

            return diff.abs();
        }

        BigDecimal diff = resultValue.subtract(expectedValue).setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP);

        // compareTo is used rather than equals, since 0.000000 does not equal BigDecimal.ZERO. A
        // zero expected value would make the division throw ArithmeticException, so the signed
        // difference is returned instead.
        if (BigDecimal.ZERO.compareTo(expectedValue) == 0) {
            return diff;
        }

        return diff.abs().divide(expectedValue.abs(), VERIFICATION_NUMBER_PRECISION, HALF_UP)
                .multiply(PERCENT_VALUE);
    }

    /**
     * Returns the sign of the comparison, not a distance: 12:00:00.900 against 12:00:00.100 gives
     * 0.
     */
    private static Object calculateDates(Date expectedValue, Date resultValue) {
        expectedValue = truncate(expectedValue, VERIFICATION_DATE_PRECISION);
        resultValue = truncate(resultValue, VERIFICATION_DATE_PRECISION);
        return truncatedCompareTo(expectedValue, resultValue, VERIFICATION_DATE_PRECISION);
    }

    private static Object calculateDates(Object expectedValue, Date resultValue) {
        if (expectedValue instanceof Date) {
            return calculateDates((Date) expectedValue, resultValue);
        } else if (expectedValue instanceof String) {
            try {
                // The patterns are tried in order, and a date-only string becomes midnight. A
                // string that matches no pattern is logged and yields null.
                Date date = DateUtils.parseDate((String) expectedValue, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS");
                return calculateDates(date, resultValue);
            } catch (ParseException e) {
                log.error("", e);
                return null;
            }
        }

        return null;
    }

    private static Object calculateParamValues(ParamValue expParamValue, ParamValue resParamValue, ColumnDelimiter columnDelimiter, VerificationType verificationType) {
        // A match with zero absolute tolerance returns 0 at once. Only after that check is a null
        // side treated as a size mismatch.
        if (Verify.verify(expParamValue, resParamValue, new SimulationTolerance(new BigDecimal("0"), VerificationType.ABSOLUTE), columnDelimiter)) {
            return new BigDecimal("0");
        } else if (expParamValue == null || resParamValue == null) {
            return message(DIFFERENT_MATRIX_SIZE_MESSAGE_KEY);
        }

        List<MultiValue> expectList = expParamValue.rows();
        List<MultiValue> resultList = resParamValue.rows();

        // Two 1x1 matrices are unwrapped, and their cells go back through calculate so the cell's
        // own type picks the method. Otherwise the row counts must agree before the cell-by-cell
        // pass.
        if (areSingleValue(expectList) && areSingleValue(resultList)) {
            return calculateSingleValues(expectList.get(0).get(0), resultList.get(0).get(0), columnDelimiter, verificationType);
        } else if (expectList.size() != resultList.size()) {
            return message(DIFFERENT_MATRIX_SIZE_MESSAGE_KEY);
        } else {
            return calculateMultiValues(expectList, resultList, verificationType);
        }
    }

    private static StringBuilder calculateSingleValues(Object expectedValue, Object resultValue, ColumnDelimiter columnDelimiter, VerificationType verificationType) {
        return new StringBuilder().append(calculate(expectedValue, resultValue, columnDelimiter, verificationType));
    }

    /**
     * Builds text such as (0.000000,1.000000);(0.000000,0.000000) for two rows of two numeric
     * cells under ABSOLUTE. Each cell adds a trailing comma, the row's last comma is cut before
     * ");" is added, and the final ';' is cut after the loop. A column-count mismatch in any row
     * drops the partial text and returns the size message.
     */
    private static Object calculateMultiValues(List<MultiValue> expectedList, List<MultiValue> resultList, VerificationType verificationType) {
        StringBuilder sb = new StringBuilder();
        for (int rowIdx = 0; rowIdx < resultList.size(); rowIdx++) {
            MultiValue mulValue1 = expectedList.get(rowIdx);
            MultiValue mulValue2 = resultList.get(rowIdx);
            if (mulValue1.size() != mulValue2.size()) {
                return message(DIFFERENT_MATRIX_SIZE_MESSAGE_KEY);
            }

            sb.append("(");
            for (int colIdx = 0; colIdx < mulValue2.size(); colIdx++) {
                sb.append(calculate(mulValue1, mulValue2, verificationType, colIdx));
            }
            sb.setLength(sb.length() - 1);
            sb.append(");");
        }
        sb.setLength(sb.length() - 1);
        return sb;
    }

    /**
     * A date comparison needs both cells to be DateHolder. A number comparison needs each cell to
     * be a NumberHolder or IntegerHolder, in any mix. Any other pair gets the not-calculated
     * message.
     */
    private static Object calculate(MultiValue mulValue1, MultiValue mulValue2, VerificationType verificationType, int colIdx) {
        StringBuilder sb = new StringBuilder();
        if (areObjectsDate(mulValue1.get(colIdx), mulValue2.get(colIdx))) {
            sb.append(calculateDates(mulValue1.getDate(colIdx), mulValue2.getDate(colIdx)));
        } else if (areObjectsDigital(mulValue1.get(colIdx), mulValue2.get(colIdx))) {
            sb.append(calculateNumbers(mulValue1.getBigDecimal(colIdx), mulValue2.getBigDecimal(colIdx), verificationType).toString());
        } else {
            sb.append(message("test.runner.export.notCalculatedShort"));
        }
        return sb.append(",");
    }

    /**
     * This uses exact class equality, so subclasses of the holder types do not match, and cells
     * must be non-null.
     */
    private static boolean areObjectsDigital(Object obj1, Object obj2) {
        return (obj1.getClass() == NumberHolder.class || obj1.getClass() == IntegerHolder.class)
               && (obj2.getClass() == NumberHolder.class || obj2.getClass() == IntegerHolder.class);
    }

    private static boolean areSingleValue(List<MultiValue> list) {
        return list.size() == 1 && list.get(0).size() == 1;
    }

    private static boolean areObjectsDate(Object obj1, Object obj2) {
        return obj1.getClass() == DateHolder.class && obj2.getClass() == DateHolder.class;
    }
}
