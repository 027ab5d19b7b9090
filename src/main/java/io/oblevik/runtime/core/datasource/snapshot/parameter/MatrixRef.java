package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Points a parameter that shares its matrix to the exported owner of the matrix.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class MatrixRef {

    private String code;
    private String profile;
    private String region;
    private String version;
}
