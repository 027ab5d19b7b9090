/*
 * Decimal arithmetic for scripts. Each operand goes through nz, which converts it via
 * ScriptValues.toDecimal and treats a null result as zero, so missing values count as 0 instead of
 * failing.
 */
package io.oblevik.runtime.rhino;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Script variable {@code math}: decimal arithmetic without binary floating point errors.
 */
public class RhinoMath {

    public static final RhinoMath INSTANCE = new RhinoMath();

    private static final int DIVISION_SCALE = 16;

    public BigDecimal add(Object a, Object b) {
        return nz(a).add(nz(b));
    }

    public BigDecimal sub(Object a, Object b) {
        return nz(a).subtract(nz(b));
    }

    public BigDecimal mul(Object a, Object b) {
        return nz(a).multiply(nz(b));
    }

    public BigDecimal div(Object a, Object b) {
        // The quotient is rounded half-up to 16 places, then trailing zeros are stripped: 1/3
        // gives 0.3333333333333333 and 1/4 gives 0.25. A zero divisor, including null, throws
        // ArithmeticException.
        return nz(a).divide(nz(b), DIVISION_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    public BigDecimal round(Object a, int scale) {
        return ScriptValues.toDecimal(a, scale);
    }

    public BigDecimal floor(Object a) {
        return nz(a).setScale(0, RoundingMode.FLOOR);
    }

    public BigDecimal ceil(Object a) {
        return nz(a).setScale(0, RoundingMode.CEILING);
    }

    public BigDecimal abs(Object a) {
        return nz(a).abs();
    }

    public BigDecimal min(Object a, Object b) {
        return nz(a).min(nz(b));
    }

    public BigDecimal max(Object a, Object b) {
        return nz(a).max(nz(b));
    }

    public BigDecimal pow(Object a, int exponent) {
        // Negative exponents become 1/a^n at 16 significant digits, so pow(2, -2) is 0.25.
        return exponent >= 0 ? nz(a).pow(exponent) : BigDecimal.ONE.divide(nz(a).pow(-exponent), MathContext.DECIMAL64);
    }

    public BigDecimal sqrt(Object a) {
        return nz(a).sqrt(MathContext.DECIMAL64);
    }

    private static BigDecimal nz(Object value) {
        BigDecimal d = ScriptValues.toDecimal(value);
        return d == null ? BigDecimal.ZERO : d;
    }
}
