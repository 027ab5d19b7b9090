/*
 * Describes how a test result is verified: a verification type plus an optional numeric tolerance
 * parsed from text. It is built either by Jackson from its type and value properties or by two
 * factory methods that carry no value.
 */
package io.oblevik.core.mp.test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.oblevik.core.mp.service.test.VerificationType;

import jakarta.annotation.Nullable;

import java.math.BigDecimal;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Getter
public class TestTolerance {

    private final VerificationType type;

    /**
     * can be null
     */
    @Nullable
    private final BigDecimal value;

    public TestTolerance(@JsonProperty("type") VerificationType type, @JsonProperty("value") @Nullable String valueString) {
        this.type = type;
        // The value string is parsed only when the type reports itself active; otherwise any text,
        // even text that is not a number, is ignored and the value stays null.
        this.value = type.isActive() ?
                getValueValidated(valueString) : null;
    }

    /**
     * Blank input yields null, text that NumberUtils accepts becomes a BigDecimal (so "0.05" gives
     * 0.05), and anything else, such as "abc", throws.
     */
    private static BigDecimal getValueValidated(final String valueString) {
        if (StringUtils.isBlank(valueString)) {
            return null;
        }

        if (NumberUtils.isCreatable(valueString)) {
            return new BigDecimal(valueString);
        }

        throw new IllegalArgumentException("Cannot create tolerance value from " + valueString);
    }

    public static TestTolerance none() {
        return new TestTolerance(VerificationType.NONE, null);
    }

    public static TestTolerance noTolerance() {
        return new TestTolerance(VerificationType.NO_TOLERANCE, null);
    }

    @JsonIgnore
    public String getValueAsString() {
        // An absent value is rendered as an empty string rather than null.
        return value == null ? "" : value.toString();
    }

}
