package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * ATTRIBUTES file of a domain element: the type attributes and the element's own (local) ones.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DomainElementAttributesWrapper {

    private List<DomainAttributeModel> attr;
    private List<DomainAttributeModel> localAttr;
}
