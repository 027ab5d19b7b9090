package io.oblevik.core.snapshot.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Content of a ".tag" file; the name is the file name and is set on import.
 */
@Getter
@Setter
@NoArgsConstructor
public class TagModel {

    private String name;
    private String description;
}
