/*
 * Bean read from a domain element's INFO file, holding its name, description and tag names.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * INFO file of a domain element.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DomainElementWrapper {

    private String name;
    private String description;
    private List<String> tagsName;
}
