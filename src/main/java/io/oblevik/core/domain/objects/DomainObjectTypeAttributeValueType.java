/*
 * Kinds of target an attribute value can point at, stored by constant name in the refType and
 * defaultRefType columns.
 */
package io.oblevik.core.domain.objects;

public enum DomainObjectTypeAttributeValueType {
    FUNCTION,
    UTIL_FUNCTION,
    PARAMETER,
    LITERAL,
    FLOW,
}
