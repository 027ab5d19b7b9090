/*
 * Decides whether an actual value matches an expected one, either exactly or within a tolerance
 * that is absolute or a percentage of the expected value. Numeric holders are converted to
 * BigDecimal before comparison; other holders are compared through compareTo.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SimulationTolerance {

    private static final BigDecimal PERCENT_VALUE = new BigDecimal("100");
    private final BigDecimal tolerance;
    private final VerificationType type;

    private static final TypeConverter typeConverter = TypeConverter.getInstance();

    public SimulationTolerance(BigDecimal tolerance, VerificationType type) {
        this.tolerance = tolerance;
        this.type = type;
    }

    /**
     * Zero absolute tolerance, so numbers only match when they are numerically equal.
     */
    public SimulationTolerance() {
        this(BigDecimal.ZERO, VerificationType.ABSOLUTE);
    }

    public boolean isValidParameter(ValueHolder expected, ValueHolder actual) {
        // Tolerance applies only when the verification type enables it and the expected holder is
        // a number or integer; otherwise the holders are compared directly.
        if (VerificationType.isToleranceActive(type) && isProperHolder(expected)) {
            BigDecimal expectedConv = typeConverter.getDecimal(expected);
            BigDecimal actualConv = typeConverter.getDecimal(actual);
            return isValidNumber(expectedConv, actualConv);
        }
        return expected.compareTo(actual) == 0;
    }

    private boolean isProperHolder(ValueHolder expected) {
        return expected instanceof NumberHolder || expected instanceof IntegerHolder;
    }

    public boolean isValidNumber(BigDecimal expected, BigDecimal actual) {
        BigDecimal diff = actual.subtract(expected);

        // Equal values always pass, even under PERCENT with an expected value of zero.
        if (isZero(diff)) {
            return true;
        }
        return compareWithProperType(expected, actual, diff);
    }

    private boolean compareWithProperType(BigDecimal expected, BigDecimal actual, BigDecimal diff) {
        switch (type) {
            case PERCENT: {
                // A non-zero difference from an expected zero has no defined percentage, so it
                // fails instead of dividing by zero.
                if (isZero(expected)) {
                    return false;
                }
                BigDecimal percentValue = getPercentValue(expected, diff);
                return percentValue.abs().compareTo(tolerance) <= 0;
            }
            case ABSOLUTE: {
                return diff.abs().compareTo(tolerance) <= 0;
            }
            default: {
                return expected.compareTo(actual) == 0;
            }
        }
    }

    private BigDecimal getPercentValue(BigDecimal expected, BigDecimal diff) {
        BigDecimal percentValue;
        // Example: expected 200, actual 210 gives diff 10, 10/200 = 0.050000 at six decimals,
        // times 100 is 5.000000, which passes against a tolerance of 5.
        percentValue = diff.divide(expected, 6, RoundingMode.HALF_UP);
        percentValue = percentValue.multiply(PERCENT_VALUE);
        return percentValue;
    }

    private boolean isZero(BigDecimal diff) {
        return diff.signum() == 0;
    }

}
