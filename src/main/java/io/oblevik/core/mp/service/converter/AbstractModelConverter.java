/*
 * Default converter methods: the single-value forms throw until a subclass overrides them, and the
 * list forms call those single-value forms element by element. If a subclass overrides only toDto,
 * toDto(list) works, while toModel(list) throws on its first element.
 */
package io.oblevik.core.mp.service.converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the two-way model/DTO converters: subclasses override the direction(s) they support;
 * the list forms convert element-wise (null list gives null).
 */
public abstract class AbstractModelConverter<M, D> implements ModelConverter<M, D> {

    @Override
    public M toModel(D dto) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not convert DTOs to models");
    }

    @Override
    public D toDto(M model) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not convert models to DTOs");
    }

    @Override
    public List<M> toModel(List<D> dtos) {
        // An empty list returns an empty list without calling the single-value method; null
        // elements are passed on to it unchanged.
        if (dtos == null) {
            return null;
        }
        List<M> result = new ArrayList<>(dtos.size());
        for (D dto : dtos) {
            result.add(toModel(dto));
        }
        return result;
    }

    @Override
    public List<D> toDto(List<M> models) {
        if (models == null) {
            return null;
        }
        List<D> result = new ArrayList<>(models.size());
        for (M model : models) {
            result.add(toDto(model));
        }
        return result;
    }
}
