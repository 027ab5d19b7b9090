package io.oblevik.common.infrastructure;

/**
 * Two-way mapping between a domain model and another representation of it (persistence, XML...).
 *
 * @param <D> domain model
 * @param <P> other representation
 */
public interface DomainMapper<D, P> {

    P mapFromDomain(D domain);

    D mapToDomain(P other);
}
