package io.oblevik.core.mp.test;

/**
 * Decoded id of a test element, "&lt;type&gt;@&lt;code&gt;".
 */
public record TestElementUid(TestElementType type, String code) {
}
