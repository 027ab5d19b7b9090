package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One attribute of a domain element; rawType is the name of the value type (literal, function...).
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class DomainAttributeModel {

    private String attributeCode;
    private String name;
    private String description;
    private String type;
    private String rawType;
    private String rawValue;
}
