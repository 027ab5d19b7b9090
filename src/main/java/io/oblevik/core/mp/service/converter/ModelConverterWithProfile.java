/*
 * Same shape as ModelConverter, except that model-side conversion also takes a profile code.
 */
package io.oblevik.core.mp.service.converter;

import java.util.List;

public interface ModelConverterWithProfile<M, D> {
    M toModel(D dto, String profileCode);
    
    D toDto(M model);
    
    List<M> toModel(List<D> dtos, String profileCode);
    
    List<D> toDto(List<M> models);
}
