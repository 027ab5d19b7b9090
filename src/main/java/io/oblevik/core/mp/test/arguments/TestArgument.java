/*
 * Defines a test argument identified by a code and a type, whose string value can be read and
 * replaced.
 */
package io.oblevik.core.mp.test.arguments;

public interface TestArgument {
    String getCode();

    String getType();

    String getValue();

    void setValue(String value);
}
