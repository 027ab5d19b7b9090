/*
 * Builds the export config file for a snapshot from a SnapshotConfiguration. It creates a
 * RootConfigModel stamped with the current time, the build version and the profiles taken from the
 * first configured function, flow or parameter element. It adds one section per configured element
 * type, and unconfigured types leave their section null. It then hands the model to
 * ConfigFileWriter and returns the written path, or null when the writer reports failure.
 */
package io.oblevik.core.snapshot.job.exp.configuration;

import static io.oblevik.core.snapshot.SnapshotElement.DOMAIN;
import static io.oblevik.core.snapshot.SnapshotElement.FLOW;
import static io.oblevik.core.snapshot.SnapshotElement.FUNCTION;
import static io.oblevik.core.snapshot.SnapshotElement.PARAM;
import static io.oblevik.core.snapshot.SnapshotElement.TEST;
import static io.oblevik.core.snapshot.SnapshotElement.TEST_PACKAGE;

import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.SnapshotConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.configuration.exp.item.ProfileFilter;
import io.oblevik.core.snapshot.job.exp.SnapshotExportConfigurationCreator;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class SnapshotExportConfigurationCreatorImpl implements SnapshotExportConfigurationCreator {

    private final ConfigFileWriter fileWriter;
    /**
     * Injected from the oblevik.build.version property and stored as the build version in every
     * exported file.
     */
    private final String oblevikBuildVersion;

    @Autowired
    SnapshotExportConfigurationCreatorImpl(
        ConfigFileWriter fileWriter,
        @Value("${oblevik.build.version}") String oblevikBuildVersion) {
        this.fileWriter = fileWriter;
        this.oblevikBuildVersion = oblevikBuildVersion;
    }

    @Override
    public Path createConfigurationFileFor(Path snapshotDirectory,
        SnapshotConfiguration configuration) {
        log.debug("Creating configuration in {} based on {}", snapshotDirectory, configuration);
        // Profiles are read once from a single element and apply to the whole file.
        Set<String> profilesToExport = findProfilesToExport(configuration);

        RootConfigModel rootConfigModel = RootConfigModel.defaultExportModel(
            LocalDateTime.now(),
            profilesToExport,
            oblevikBuildVersion
        );

        // Each section is set only when its element is present in the configuration; an absent one
        // stays null and is omitted from the JSON.
        buildConfigForPrefixes(configuration, FUNCTION)
            .ifPresent(rootConfigModel::setFunctions);
        buildConfigForPrefixes(configuration, PARAM)
            .ifPresent(rootConfigModel::setParameters);
        buildConfigForPrefixes(configuration, FLOW)
            .ifPresent(rootConfigModel::setFlows);
        buildConfigForDomain(configuration)
            .ifPresent(rootConfigModel::setDomain);
        buildConfigForTest(configuration)
            .ifPresent(rootConfigModel::setTest);
        buildConfigForTestPackage(configuration)
            .ifPresent(rootConfigModel::setTestPackage);

        log.debug("Mapped configuration to {}", rootConfigModel);
        return writeFile(snapshotDirectory, rootConfigModel);
    }

    private Path writeFile(Path snapshotDirectory, RootConfigModel rootConfigModel) {
        Path createdFile = fileWriter.writeConfig(rootConfigModel, snapshotDirectory);
        // The writer returns null instead of throwing on failure, and that null is passed on to
        // the caller unchanged.
        if (createdFile == null) {
            log.debug("File was not created, something went wrong");
        } else {
            log.debug("File created under: {}", createdFile);
        }
        return createdFile;
    }

    private static Set<String> findProfilesToExport(SnapshotConfiguration configuration) {
        // Order matters: FUNCTION is checked first, then FLOW, then PARAM. If FUNCTION is
        // configured without a ProfileFilter, the result is empty even when FLOW has one. Domain,
        // test and test-package configurations are never consulted for profiles.
        ElementConfiguration foundConfig = ObjectUtils.firstNonNull(
            configuration.getConfiguration(FUNCTION),
            configuration.getConfiguration(FLOW),
            configuration.getConfiguration(PARAM)
        );

        // No function, flow or parameter configuration means an export with an empty profile set.
        if (foundConfig == null) {
            return Collections.emptySet();
        }

        return foundConfig.getConfigurationItem(ProfileFilter.class)
            .map(ProfileFilter::getProfilesToExport)
            .orElse(Collections.emptySet());
    }

    private static Optional<FunctionAndParamConfigModel> buildConfigForPrefixes(
        SnapshotConfiguration configuration, SnapshotElement element) {
        // Null is passed for the prefix set, so it becomes empty and only the resolved name filter
        // reaches the file. The prefix field is never written anyway.
        return Optional.ofNullable(configuration.getConfiguration(element))
            .map(config -> new FunctionAndParamConfigModel(null, FilterUtils.getNameFilter(config),
                FilterUtils.isRemoveNotInSnapshot(config),
                FilterUtils.isForceDelete(config), FilterUtils.getContainsTagsFilterValues(config)));
    }

    private static Optional<DomainConfigModel> buildConfigForDomain(
        SnapshotConfiguration configuration) {
        return Optional.ofNullable(configuration.getConfiguration(DOMAIN))
            .map(config -> new DomainConfigModel(
                FilterUtils.isRemoveNotInSnapshot(config),
                FilterUtils.getContainsTagsFilterValues(config)));
    }

    private static Optional<TestConfigModel> buildConfigForTest(SnapshotConfiguration configuration) {
        // Only the remove flag and the name filter are taken from the element configuration; the
        // middle argument is left null.
        return Optional.ofNullable(configuration.getConfiguration(TEST))
            .map(config -> new TestConfigModel(
                FilterUtils.isRemoveNotInSnapshot(config), null,
                FilterUtils.getNameFilter(config)));
    }

    private static Optional<TestPackageConfigModel> buildConfigForTestPackage(
        SnapshotConfiguration configuration) {
        // Built the same way as the test section, from the remove flag and name filter, with the
        // middle argument null.
        return Optional.ofNullable(configuration.getConfiguration(TEST_PACKAGE))
            .map(config -> new TestPackageConfigModel(
                FilterUtils.isRemoveNotInSnapshot(config), null,
                FilterUtils.getNameFilter(config)));
    }

}
