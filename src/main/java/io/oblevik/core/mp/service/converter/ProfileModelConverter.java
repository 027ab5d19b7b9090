/*
 * Adds to ModelConverter a toModel overload that also takes a profile.
 */
package io.oblevik.core.mp.service.converter;

public interface ProfileModelConverter<M, D> extends ModelConverter {
    M toModel(D dto, String profile);
}
