/*
 * Holds a parameter's definition as read from its .def TOML, including its input and output
 * levels, an optional external source and an optional reference to a shared matrix; trimCode
 * tidies the model after reading.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition file (.def) of a parameter, TOML keyed by the field names.
 */
@Getter
@Setter
public class ParameterModel {

    private String code;
    private String description;
    private boolean nullable;
    private boolean dictionary;
    private boolean cacheable;
    private boolean distinct;
    private String sort;
    private String masterName;
    private List<String> categories;
    private ExternalSourceModel externalSource;
    private MatrixRef matrixRef;
    private boolean aiModelSource;
    private boolean eagerReload;
    private boolean hotswapReload;
    /**
     * Both level lists start empty, so a model built with the no-argument constructor never holds
     * null lists.
     */
    private List<ParameterInputLevelModel> inputLevel = new ArrayList<>();
    private List<ParameterOutputLevelModel> outputLevel = new ArrayList<>();
    private boolean slave;
    private String label;

    /**
     * Trims the code and puts back empty lists where a level list was set to null, so callers can
     * loop over both lists without null checks; returns this, so a code of " P1 " reads as "P1" in
     * model.trimCode().getCode().
     */
    public ParameterModel trimCode() {
        if (code != null) {
            code = code.trim();
        }
        if (inputLevel == null) {
            inputLevel = new ArrayList<>();
        }
        if (outputLevel == null) {
            outputLevel = new ArrayList<>();
        }
        return this;
    }
}
