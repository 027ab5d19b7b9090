/*
 * Builds the per-element configuration map for a snapshot import in two layers. When
 * considerConfigFile is set, the common configuration file is located in either an unpacked
 * snapshot directory or a zip archive opened as a file system. Its sections become configuration
 * items for functions, flows, parameters, domains, tests and test packages. The ConfigOverwritten
 * options are then added to the same ElementConfiguration objects, which get() creates lazily. An
 * element with neither a file section nor an override has no entry in the returned map.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import io.oblevik.core.snapshot.configuration.exp.item.CanForceDeleteElementConfigurationItem;
import io.oblevik.core.snapshot.configuration.exp.item.CanSearchWithinParametersMatrixConfigurationItem;
import io.oblevik.core.snapshot.configuration.exp.item.ContainsTagsFilter;
import io.oblevik.core.snapshot.configuration.exp.item.ProfileFilter;
import io.oblevik.core.snapshot.configuration.exp.item.StartWithCodeFilter;
import io.oblevik.core.snapshot.configuration.imp.ConfigOverwritten;
import io.oblevik.core.snapshot.job.exp.configuration.FunctionAndParamConfigModel;
import io.oblevik.core.snapshot.job.exp.configuration.RootConfigModel;
import io.oblevik.core.snapshot.job.imp.configuration.ConfigFileReader;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-element import configuration: taken from the snapshot's configuration file (when it is to be
 * considered), then overlaid by the options chosen for this import.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SnapshotConfigurationProviderImpl implements SnapshotConfigurationProvider {

    private final ConfigFileReader configFileReader;

    @Override
    public Map<SnapshotElement, ElementConfiguration> buildConfigurationForElementsFrom(Path directoryPath, boolean considerConfigFile,
                                                                                      ConfigOverwritten configOverwritten) {
        // EnumMap keeps entries in SnapshotElement declaration order, as the debug log shows. Keys
        // appear only when a file section or an override touches that element, so an import with
        // neither returns an empty map.
        Map<SnapshotElement, ElementConfiguration> result = new EnumMap<>(SnapshotElement.class);
        if (considerConfigFile) {
            // A null path, an absent file or an unreadable archive all give null here, and the
            // file layer is skipped, leaving only the overrides.
            RootConfigModel config = readConfig(directoryPath);
            if (config != null) {
                fromConfigFile(config, result);
            }
        }
        // Overrides run after the file layer, so for the same element their items are added after
        // the file's items. How a later item of the same kind is treated is up to
        // addSingleConfigurationItem.
        if (configOverwritten != null) {
            overwrite(configOverwritten, result);
        }
        log.debug("import configuration for elements: {}", result);
        return result;
    }

    /**
     * The path is the snapshot archive, or a directory holding an unpacked snapshot.
     */
    private RootConfigModel readConfig(Path snapshotPath) {
        // With no path there is no file layer.
        if (snapshotPath == null) {
            return null;
        }
        // For an unpacked snapshot, the configuration sits at the COMMON_CONFIG relative path
        // under the directory.
        if (Files.isDirectory(snapshotPath)) {
            return readIfExists(snapshotPath.resolve(SnapshotPath.COMMON_CONFIG.getPath()));
        }
        // Any other path is opened as an archive through newFileSystem with an empty environment
        // map. Try-with-resources closes that file system after readIfExists returns, so the
        // configuration has to be fully read inside the block.
        try (FileSystem zipFs = FileSystems.newFileSystem(snapshotPath, Map.of())) {
            return readIfExists(zipFs.getPath(SnapshotPath.COMMON_CONFIG.getPath()));
        } catch (IOException | RuntimeException e) {
            log.error("could not read the configuration of snapshot {}", snapshotPath, e);
            return null;
        }
    }

    private RootConfigModel readIfExists(Path configFile) {
        // Only a regular file reaches the reader; an absent path or a directory gives null.
        return Files.isRegularFile(configFile) ? configFileReader.readConfigFile(configFile) : null;
    }

    /**
     * Function, flow and parameter sections share one mapping in addFunctionOrParam. The domain
     * section gets a delete flag and the profile filter. The test and test package sections each
     * get a delete flag and a name filter, but no profile filter.
     */
    private static void fromConfigFile(RootConfigModel config, Map<SnapshotElement, ElementConfiguration> result) {
        addFunctionOrParam(result, SnapshotElement.FUNCTION, config.getFunctions(), config);
        addFunctionOrParam(result, SnapshotElement.FLOW, config.getFlows(), config);
        addFunctionOrParam(result, SnapshotElement.PARAM, config.getParameters(), config);
        if (config.getDomain() != null) {
            ElementConfiguration domain = get(result, SnapshotElement.DOMAIN);
            domain.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(config.getDomain().isRemoveNotInSnapshot()));
            addProfiles(domain, config.getProfiles());
        }
        if (config.getTest() != null) {
            ElementConfiguration test = get(result, SnapshotElement.TEST);
            test.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(config.getTest().isRemoveNotInSnapshot()));
            test.addSingleConfigurationItem(new StartWithCodeFilter(config.getTest().resolveNameFilter()));
        }
        if (config.getTestPackage() != null) {
            ElementConfiguration testPackage = get(result, SnapshotElement.TEST_PACKAGE);
            testPackage.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(config.getTestPackage().isRemoveNotInSnapshot()));
            testPackage.addSingleConfigurationItem(new StartWithCodeFilter(config.getTestPackage().resolveNameFilter()));
        }
    }

    /**
     * A null section leaves the element out of the map. The search-within-matrix flag and the
     * profile set come from the root model, so every present function, flow and parameter section
     * gets the same values for them.
     */
    private static void addFunctionOrParam(Map<SnapshotElement, ElementConfiguration> result, SnapshotElement element,
                                           FunctionAndParamConfigModel model, RootConfigModel config) {
        if (model == null) {
            return;
        }
        ElementConfiguration configuration = get(result, element);
        configuration.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(model.isRemoveNotInSnapshot()));
        configuration.addSingleConfigurationItem(new CanForceDeleteElementConfigurationItem(model.isForceDelete()));
        configuration.addSingleConfigurationItem(new CanSearchWithinParametersMatrixConfigurationItem(config.isSearchWithinParameterMatrix()));
        // The name filter is added with whatever resolveNameFilter returns. A ContainsTagsFilter
        // is added only for a non-empty tag set, so null and empty sets behave alike.
        configuration.addSingleConfigurationItem(new StartWithCodeFilter(model.resolveNameFilter()));
        Set<TagDto> tags = model.getContainsTags();
        if (tags != null && !tags.isEmpty()) {
            configuration.addSingleConfigurationItem(new ContainsTagsFilter(tags));
        }
        addProfiles(configuration, config.getProfiles());
    }

    /**
     * Used by both the domain section and the function, flow and parameter sections. A null or
     * empty profile set adds no ProfileFilter.
     */
    private static void addProfiles(ElementConfiguration configuration, Set<String> profiles) {
        if (profiles != null && !profiles.isEmpty()) {
            configuration.addSingleConfigurationItem(new ProfileFilter(profiles));
        }
    }

    /**
     * Overrides carry only deletion-related flags. Parameters, functions and flows get remove,
     * force-delete and search-within-matrix; domains, tests and test packages get only remove.
     * Filters from the file layer are not touched. A present override section creates the
     * element's configuration if the file layer did not.
     */
    private static void overwrite(ConfigOverwritten overwritten, Map<SnapshotElement, ElementConfiguration> result) {
        if (overwritten.parameterConfig() != null) {
            ConfigOverwritten.ParameterConfigOverwritten c = overwritten.parameterConfig();
            overwriteParFun(get(result, SnapshotElement.PARAM), c.removeNotInSnapshot(), c.forceDelete(), c.searchWithinParameterMatrix());
        }
        if (overwritten.functionConfig() != null) {
            ConfigOverwritten.FunctionConfigOverwritten c = overwritten.functionConfig();
            overwriteParFun(get(result, SnapshotElement.FUNCTION), c.removeNotInSnapshot(), c.forceDelete(), c.searchWithinParameterMatrix());
        }
        if (overwritten.flowConfig() != null) {
            ConfigOverwritten.FlowConfigOverwritten c = overwritten.flowConfig();
            overwriteParFun(get(result, SnapshotElement.FLOW), c.removeNotInSnapshot(), c.forceDelete(), c.searchWithinParameterMatrix());
        }
        if (overwritten.domainConfig() != null) {
            get(result, SnapshotElement.DOMAIN).addSingleConfigurationItem(
                    new CanDeleteElementsConfigurationItem(overwritten.domainConfig().removeNotInSnapshot()));
        }
        if (overwritten.testConfig() != null) {
            get(result, SnapshotElement.TEST).addSingleConfigurationItem(
                    new CanDeleteElementsConfigurationItem(overwritten.testConfig().removeNotInSnapshot()));
        }
        if (overwritten.testPackageConfig() != null) {
            get(result, SnapshotElement.TEST_PACKAGE).addSingleConfigurationItem(
                    new CanDeleteElementsConfigurationItem(overwritten.testPackageConfig().removeNotInSnapshot()));
        }
    }

    /**
     * The three flags arrive as primitive booleans, so every override section for parameters,
     * functions or flows adds all three items, with no way to leave one unset.
     */
    private static void overwriteParFun(ElementConfiguration configuration, boolean remove, boolean force, boolean searchWithin) {
        configuration.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(remove));
        configuration.addSingleConfigurationItem(new CanForceDeleteElementConfigurationItem(force));
        configuration.addSingleConfigurationItem(new CanSearchWithinParametersMatrixConfigurationItem(searchWithin));
    }

    /**
     * Creates an empty configuration on first use so callers can add items without a presence
     * check. This is why a key exists only once some layer has touched that element.
     */
    private static ElementConfiguration get(Map<SnapshotElement, ElementConfiguration> result, SnapshotElement element) {
        return result.computeIfAbsent(element, e -> new ElementConfiguration());
    }
}
