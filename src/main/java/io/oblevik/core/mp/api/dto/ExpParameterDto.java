/*
 * Jackson-bound description of a parameter: code, label, input and output level lists, categories,
 * flags, and optional external-source, refresh, ownership and model-source settings. On read, only
 * the code passes through StringTrimmingDeserializer; other strings are kept as given and unknown
 * properties are skipped. On write, inclusion rules drop most optional fields while they hold
 * their default, so the output carries only the settings in use.
 */
package io.oblevik.core.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.oblevik.core.imports.parameter.excel.StringTrimmingDeserializer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import tools.jackson.databind.annotation.JsonDeserialize;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpParameterDto {

    @JsonDeserialize(using = StringTrimmingDeserializer.class)
    private String code;

    private String label;
    private String description;
    private List<ExpInputLevelDto> inputLevels;
    private List<ExpOutputLevelDto> outputLevels;
    private List<String> categories;
    private boolean nullable;
    /**
     * Starts as true, so JSON without this key yields a cacheable parameter, while every other
     * boolean here starts as false.
     */
    private boolean cacheable = true;
    private String sort;
    private String region;
    private boolean dictionary;
    /**
     * NON_DEFAULT leaves this boolean out of written JSON while it is false; the same holds for
     * the other NON_DEFAULT flags below.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean slave;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String masterName;
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean distinct;
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean externalSource;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String externalInMemQuery;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String externalNonMemQuery;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String externalFingerprintQuery;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String externalDataSource;
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean autoRefresh;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String autoRefreshPeriod;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ExpAiModelSourceDto aiModelSource;
    /**
     * A primitive boolean is never null, so NON_NULL does not drop this field or hotswapReload:
     * both are written even when false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean eagerReload;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private boolean hotswapReload;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String matrixOwner;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String profileCode;

}
