/*
 * Turns a job's import options JSON into an ImportConfiguration for a given temporary file.
 * Jackson first reads the text into the nested DTOs below, then each present section is mapped to
 * its ConfigOverwritten counterpart and absent sections stay null. Null, blank or a JSON literal
 * null input yields the default configuration. Any other valid input yields a configuration that
 * considers the config file, so a caller cannot tell an empty object {} from an options object
 * full of false values.
 */
package io.oblevik.core.snapshot.async.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.oblevik.core.snapshot.configuration.imp.ConfigOverwritten;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;

import java.nio.file.Path;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Parses the import options JSON of an async import job and produces an {@link ImportConfiguration}.
 *
 * JSON shape (all fields optional; outer object optional):
 * <pre>{@code
 * {
 *   "autocommit": false,
 *   "configOverwritten": {
 *     "decisionTableConfig": { "removeNotIncludedInSnapshot": false, "forceDelete": false, "searchWithinMatrix": false },
 *     "functionConfig":     { ... }, "flowConfig": { ... },
 *     "domainConfig":       { "removeNotIncludedInSnapshot": false },
 *     "testConfig":         { "removeNotIncludedInSnapshot": false },
 *     "testPackageConfig":  { "removeNotIncludedInSnapshot": false }
 *   }
 * }
 * }</pre>
 *
 * Null or blank string → {@link ImportConfiguration#createDefaultImportConfiguration(Path)}.
 * Invalid JSON → throws {@link InvalidImportOptionsException}.
 */
class ImportOptionsParser {

    /**
     * Built once and shared by all parse calls. findAndAddModules registers the Jackson modules
     * found on the classpath.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
        .findAndAddModules()
        .build();

    ImportConfiguration parse(String importOptionsJson, Path tempFile) {
        if (importOptionsJson == null || importOptionsJson.isBlank()) {
            return ImportConfiguration.createDefaultImportConfiguration(tempFile);
        }

        ImportOptionsDto dto;
        try {
            // Any failure in reading, whether malformed text such as {"autocommit": or a value of
            // the wrong shape, is wrapped with Jackson's message in the text.
            dto = MAPPER.readValue(importOptionsJson, ImportOptionsDto.class);
        } catch (Exception e) {
            throw new InvalidImportOptionsException("Invalid importOptions JSON: " + e.getMessage(), e);
        }
        // A JSON literal null is treated like a missing outer object and gets the default configuration.
        if (dto == null) {
            return ImportConfiguration.createDefaultImportConfiguration(tempFile);
        }

        // Options given explicitly: consider the config file and apply the overwritten config from the JSON.
        var configuration = new ImportConfiguration(tempFile);
        configuration.setConsiderConfigFile(true);
        // A missing or null autocommit counts as false, so {"configOverwritten":{}} gives
        // autocommit disabled.
        configuration.setAutocommitEnabled(dto.autocommit != null && dto.autocommit);
        // If configOverwritten is absent, null is passed on rather than an empty override object.
        configuration.setConfigOverwritten(mapConfigOverwritten(dto.configOverwritten));
        return configuration;
    }

    private static ConfigOverwritten mapConfigOverwritten(ConfigOverwrittenDto dto) {
        if (dto == null) {
            return null;
        }
        // The JSON key decisionTableConfig feeds the builder's parameterConfig.
        return ConfigOverwritten.builder()
            .parameterConfig(mapParameterConfig(dto.decisionTableConfig))
            .functionConfig(mapFunctionConfig(dto.functionConfig))
            .flowConfig(mapFlowConfig(dto.flowConfig))
            .domainConfig(mapDomainConfig(dto.domainConfig))
            .testConfig(mapTestConfig(dto.testConfig))
            .testPackageConfig(mapTestPackageConfig(dto.testPackageConfig))
            .build();
    }

    private static ConfigOverwritten.ParameterConfigOverwritten mapParameterConfig(DecisionTableConfigDto dto) {
        // An absent section maps to null. A present but empty section such as {} maps to an object
        // with every flag false, because the DTO fields are primitive booleans.
        if (dto == null) {
            return null;
        }
        // The constructor arguments are positional: removeNotIncludedInSnapshot, forceDelete,
        // searchWithinMatrix. The same order is kept in the function and flow mappers.
        return new ConfigOverwritten.ParameterConfigOverwritten(
            dto.removeNotIncludedInSnapshot,
            dto.forceDelete,
            dto.searchWithinMatrix);
    }

    private static ConfigOverwritten.FunctionConfigOverwritten mapFunctionConfig(FunctionConfigDto dto) {
        if (dto == null) {
            return null;
        }
        return new ConfigOverwritten.FunctionConfigOverwritten(
            dto.removeNotIncludedInSnapshot,
            dto.forceDelete,
            dto.searchWithinMatrix);
    }

    private static ConfigOverwritten.FlowConfigOverwritten mapFlowConfig(FlowConfigDto dto) {
        if (dto == null) {
            return null;
        }
        return new ConfigOverwritten.FlowConfigOverwritten(
            dto.removeNotIncludedInSnapshot,
            dto.forceDelete,
            dto.searchWithinMatrix);
    }

    private static ConfigOverwritten.DomainConfigOverwritten mapDomainConfig(DomainConfigDto dto) {
        if (dto == null) {
            return null;
        }
        // Domain, test and test-package sections carry only the removal flag.
        return new ConfigOverwritten.DomainConfigOverwritten(dto.removeNotIncludedInSnapshot);
    }

    private static ConfigOverwritten.TestConfigOverwritten mapTestConfig(TestConfigDto dto) {
        if (dto == null) {
            return null;
        }
        return new ConfigOverwritten.TestConfigOverwritten(dto.removeNotIncludedInSnapshot);
    }

    private static ConfigOverwritten.TestPackageConfigOverwritten mapTestPackageConfig(TestPackageConfigDto dto) {
        if (dto == null) {
            return null;
        }
        return new ConfigOverwritten.TestPackageConfigOverwritten(dto.removeNotIncludedInSnapshot);
    }

    // Package-private DTOs describing the JSON shape of the import options.

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class ImportOptionsDto {
        /**
         * A Boolean wrapper lets a missing value stay null here, and parse then turns it into
         * false.
         */
        public Boolean autocommit;
        public ConfigOverwrittenDto configOverwritten;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class ConfigOverwrittenDto {
        /**
         * Unknown keys at every level are ignored by the annotation, so misspelled section names
         * leave that section null without an error.
         */
        public DecisionTableConfigDto decisionTableConfig;
        public FunctionConfigDto functionConfig;
        public FlowConfigDto flowConfig;
        public DomainConfigDto domainConfig;
        public TestConfigDto testConfig;
        public TestPackageConfigDto testPackageConfig;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class DecisionTableConfigDto {
        /**
         * Primitive fields default to false when a key is missing or the section is {}.
         */
        public boolean removeNotIncludedInSnapshot;
        public boolean forceDelete;
        public boolean searchWithinMatrix;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class FunctionConfigDto {
        public boolean removeNotIncludedInSnapshot;
        public boolean forceDelete;
        public boolean searchWithinMatrix;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class FlowConfigDto {
        public boolean removeNotIncludedInSnapshot;
        public boolean forceDelete;
        public boolean searchWithinMatrix;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class DomainConfigDto {
        /**
         * A single flag, copied by mapDomainConfig. The test and test-package DTOs below have the
         * same shape.
         */
        public boolean removeNotIncludedInSnapshot;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class TestConfigDto {
        public boolean removeNotIncludedInSnapshot;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class TestPackageConfigDto {
        public boolean removeNotIncludedInSnapshot;
    }
}
