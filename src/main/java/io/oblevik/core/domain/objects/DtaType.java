/*
 * Enumerates two values, business and icon, with lowercase constant names.
 */
package io.oblevik.core.domain.objects;

public enum DtaType {
    business,
    icon
}
