/*
 * Two-way conversion between model M and dto D, singly or as lists.
 */
package io.oblevik.core.mp.service.converter;

import java.util.List;

public interface ModelConverter<M, D> {

    M toModel(D dto);

    D toDto(M model);

    List<M> toModel(List<D> dtos);

    List<D> toDto(List<M> models);
}
