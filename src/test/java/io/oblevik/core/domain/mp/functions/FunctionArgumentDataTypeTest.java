/*
 * Checks FunctionArgumentDataType: how Java classes and class names map to argument types, and how
 * decode turns test values entered as text into values of the argument's class.
 */
package io.oblevik.core.domain.mp.functions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.exception.OblevikException;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FunctionArgumentDataTypeTest {

    @Test
    void classesMapToTheirOwnTypeOrToSpecifiedClass() {
        // Classes with a type of their own map to it; other classes such as Map and List fall back
        // to SPECIFIED_CLASS.
        assertThat(FunctionArgumentDataType.getByClass(String.class)).isEqualTo(FunctionArgumentDataType.STRING);
        assertThat(FunctionArgumentDataType.getByClass(Object.class)).isEqualTo(FunctionArgumentDataType.OBJECT);
        assertThat(FunctionArgumentDataType.getByClass(Map.class)).isEqualTo(FunctionArgumentDataType.SPECIFIED_CLASS);
        assertThat(FunctionArgumentDataType.getByClassName("java.math.BigDecimal")).isEqualTo(FunctionArgumentDataType.BIG_DECIMAL);
        assertThat(FunctionArgumentDataType.getByClassName("java.util.List")).isEqualTo(FunctionArgumentDataType.SPECIFIED_CLASS);
        // A name that cannot be resolved to a class is expected to raise OblevikException rather
        // than fall back.
        assertThatThrownBy(() -> FunctionArgumentDataType.getByClassName("com.example.Missing"))
                .isInstanceOf(OblevikException.class);
        // Only SPECIFIED_CLASS and EXTERNAL_CLASS count as complex types.
        assertThat(FunctionArgumentDataType.getComplexTypes())
                .containsExactlyInAnyOrder(FunctionArgumentDataType.SPECIFIED_CLASS, FunctionArgumentDataType.EXTERNAL_CLASS);
    }

    @Test
    void testValuesDecodeToTheArgumentClass() {
        // Numbers are trimmed before parsing, so " 42 " gives 42, and a comma is accepted as the
        // decimal separator, so "1,5" gives 1.5.
        assertThat(FunctionArgumentDataType.INTEGER.decode(" 42 ")).isEqualTo(42);
        assertThat(FunctionArgumentDataType.BIG_DECIMAL.decode("1,5")).isEqualTo(new BigDecimal("1.5"));
        // Booleans ignore case but accept only true or false, strings keep their spaces, and empty
        // text gives null for LONG.
        assertThat(FunctionArgumentDataType.BOOLEAN.decode("TRUE")).isEqualTo(true);
        assertThat(FunctionArgumentDataType.STRING.decode(" a ")).isEqualTo(" a ");
        assertThat(FunctionArgumentDataType.LONG.decode("")).isNull();
        assertThatThrownBy(() -> FunctionArgumentDataType.INTEGER.decode("x")).isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> FunctionArgumentDataType.BOOLEAN.decode("yes")).isInstanceOf(IllegalArgumentException.class);
        // Month 13 is rejected, and a SPECIFIED_CLASS value cannot be decoded from text at all.
        assertThatThrownBy(() -> FunctionArgumentDataType.DATE.decode("2031-13-01")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> FunctionArgumentDataType.SPECIFIED_CLASS.decode("f")).isInstanceOf(IllegalArgumentException.class);
    }
}
