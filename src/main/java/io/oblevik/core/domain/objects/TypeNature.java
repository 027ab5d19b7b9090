/*
 * Enumerates four natures a type can have: product, cover, insurance object and complex cover.
 */
package io.oblevik.core.domain.objects;

public enum TypeNature {
    PRODUCT,
    COVER,
    INSURANCE_OBJECT,
    COMPLEX_COVER;

}
