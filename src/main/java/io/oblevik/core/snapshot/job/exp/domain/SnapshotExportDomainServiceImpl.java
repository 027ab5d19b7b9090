/*
 * Exports domain data into a snapshot directory tree. Under rootPath it creates the domain root
 * directory, then for each selected profile writes a definition XML and a tree of element
 * directories. Profiles come from a ProfileFilter in the element configuration, or, without one,
 * from all profiles of DomainProfileService. Tag names from a ContainsTagsFilter narrow the
 * element data fetched from the configuration service chosen by the provider. Element trees are
 * walked recursively, and attributes, info and references are written through one shared
 * DomainWriter. The JobStopper is checked between profiles and between elements, so a stopped job
 * leaves a partial tree.
 */
package io.oblevik.core.snapshot.job.exp.domain;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypes;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;
import io.oblevik.core.mp.service.domain.DomainExpImpService;
import io.oblevik.core.mp.service.domain.DomainProfileService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.ContainsTagsFilter;
import io.oblevik.core.snapshot.configuration.exp.item.ProfileFilter;
import io.oblevik.core.snapshot.job.exp.ExportSnapshotException;
import io.oblevik.core.snapshot.model.DomainElementModel;
import io.oblevik.core.snapshot.model.DomainElementRefModel;
import io.oblevik.core.snapshot.model.DomainElementsModel;
import io.oblevik.core.snapshot.model.DomainModelFactory;
import io.oblevik.core.snapshot.model.DomainTypesModel;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Saves domain data to snapshot files.
 */
@Slf4j
@Service
public class SnapshotExportDomainServiceImpl implements SnapshotExportDomainService {

    public static final String DOMAIN_ROOT_PATH = "/";
    private final DomainExpImpService exportService;
    private final SnapshotExportDomainConfigServiceProvider domainConfigExportServiceProvider;
    private final DomainProfileService profileService;

    /**
     * Built in the constructor rather than injected, and shared by all profiles and elements of
     * every call.
     */
    private DomainWriter domainWriter;

    @Autowired
    public SnapshotExportDomainServiceImpl(DomainExpImpService exportService,
                                           SnapshotExportDomainConfigServiceProvider domainConfigExportServiceProvider,
                                           DomainProfileService profileService) {
        this.exportService = exportService;
        this.domainConfigExportServiceProvider = domainConfigExportServiceProvider;
        this.profileService = profileService;
        this.domainWriter = new DomainWriter();
    }

    /**
     * Collects the names of the tags in a ContainsTagsFilter. Without that item the result is
     * empty, and tags with the same name collapse into one set entry.
     */
    private Set<String> getTagsFilterNames(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(ContainsTagsFilter.class)
                .map(ContainsTagsFilter::getTags).orElse(Collections.emptySet())
                .stream().map(TagDto::getName).collect(Collectors.toSet());
    }

    /**
     * <p>Creates domain rootPath directory and processes domain for each profile.</p>
     *
     * @param rootPath root directory path for all elements from snapshot
     */
    @Override
    public Path process(Path rootPath, ElementConfiguration elementConfiguration, String currentProfileCode, JobStopper jobStopper) {
        try {
            // The domain root directory is created before anything else, so it exists and is
            // returned even when no profile is processed.
            Path domainsPath = PathUtils.createPath(rootPath, SnapshotElement.DOMAIN.getRootDirectory());
            // getAllProfileCodes is passed to orElse, so it runs, and the profile service is
            // queried, even when a ProfileFilter is present; only the filter's result is used
            // then.
            Collection<String> profilesToExport = elementConfiguration
                    .getConfigurationItem(ProfileFilter.class).map(ProfileFilter::getProfilesToExport)
                    .orElse(getAllProfileCodes());
            // The configuration service and tag names are resolved once and reused for every
            // profile.
            DomainConfigExportService configService = domainConfigExportServiceProvider
                    .getConfigService(elementConfiguration);
            Set<String> tagsFilter = getTagsFilterNames(elementConfiguration);
            for (String profileCode : profilesToExport) {
                // Checked before each profile. A stop returns the partly filled domains directory
                // instead of throwing.
                if (jobStopper.isStopped()) {
                    return domainsPath;
                }
                processProfileDomain(domainsPath, profileCode, configService, currentProfileCode, tagsFilter, jobStopper);
            }
            return domainsPath;
        } catch (IOException e) {
            log.error("Error exporting domain snapshot", e);
            throw new ExportSnapshotException("Error exporting domain snapshot", e);
        }
    }

    private Set<String> getAllProfileCodes() {
        // Collecting into a set means a profile code returned twice is exported once.
        return profileService.getAll().stream().map(DomainProfileDto::getCode).collect(Collectors.toSet());
    }

    /**
     * Order per profile: the profile directory, then the definition, then the configuration, all
     * beneath path/profileCode.
     */
    private void processProfileDomain(Path path,
                                      String profileCode,
                                      DomainConfigExportService configService,
                                      String currentProfileCode, Set<String> tagsFilter, JobStopper jobStopper) throws IOException {
        log.debug("processing snapshot domain for profile {}", profileCode);
        Path profilePath = createProfilePath(path, profileCode);
        processDomainDefinition(profileCode, profilePath, currentProfileCode);
        processDomainConfiguration(profileCode, profilePath, configService, tagsFilter, jobStopper);
    }

    /**
     * <p>Saves domain configuration elements for each profile.</p>
     *
     * @param profileCode profile code domain elements from
     */
    private void processDomainConfiguration(String profileCode,
                                            Path profilePath,
                                            DomainConfigExportService configService,
                                            Set<String> tagsFilter,
                                            JobStopper jobStopper) throws IOException {
        log.debug("creating domain configuration for profile: {}", profileCode);
        // The configuration directory is created before the emptiness check, so a profile with no
        // elements still gets an empty configuration directory.
        Path configurationRootPath = createRootConfigurationPath(profilePath);
        // tagsFilter is an empty set when the configuration has no tag filter.
        DomainElementsModel domainConfiguration = configService.getDomainConfiguration(profileCode, tagsFilter);
        if (!domainConfiguration.isEmpty()) {
            saveConfiguration(configurationRootPath, domainConfiguration, jobStopper);
        }
    }

    private void processDomainDefinition(String profileCode, Path profilePath, String currentProfileCode) throws IOException {
        log.debug("creating domain definition for profile: {}", profileCode);
        // As with the configuration, the definition directory exists even when no definition file
        // follows.
        Path rootDefinitionPath = createRootDefinitionPath(profilePath);
        // The types model only decides whether to write. The file itself comes from DomainWriter
        // exporting again through exportService, not from this model.
        DomainTypesModel domainDefinition = getDomainDefinition(profileCode);
        if (!domainDefinition.isEmpty()) {
            saveDefinition(profileCode, rootDefinitionPath, currentProfileCode);
        }
    }

    private Path createProfilePath(Path path, String profileCode) throws IOException {
        return PathUtils.createPath(path, profileCode);
    }

    private void saveDefinition(String profileCode, Path definitionPath, String currentProfileCode) throws IOException {
        domainWriter.writeDefinition(definitionPath, profileCode, exportService, currentProfileCode);
        log.debug("creating domain definition for profile: {} finished", profileCode);
    }

    /**
     * Keys each type found for the profile by its code. A profile with no types gives an empty
     * model, and the definition file is then skipped.
     */
    private DomainTypesModel getDomainDefinition(String profileCode) {
        DomainTypes domainTypes = exportService.findTypes(profileCode);
        DomainTypesModel result = new DomainTypesModel(profileCode);
        for (DomainType domainType : domainTypes.getDomainType()) {
            result.addType(domainType.getCode(), DomainModelFactory.create(domainType));
        }
        return result;
    }

    /**
     * <p>Generates file with parameters for domain element. Method is invoked for each profile.</p>
     *
     * @param configurationRootPath root directory with domain files
     */
    private void saveConfiguration(Path configurationRootPath, DomainElementsModel domainConfiguration, JobStopper jobStopper) throws IOException {
        // Root elements are written first, then other versions of elements. Both start at the
        // configuration root with a null parent, so each is laid out as a top-level element.
        saveConfigurationTree(configurationRootPath, domainConfiguration.getRootElements(), null, jobStopper);
        saveConfigurationTree(configurationRootPath, domainConfiguration.getOtherVersionsOfElements(), null, jobStopper);
        log.debug("creating domain configuration for profile: {} finished", domainConfiguration.getProfileCode());
    }

    private Path createRootConfigurationPath(Path profilePath) throws IOException {
        return PathUtils.createPath(profilePath, SnapshotPath.DOMAIN_CONF.getPath());
    }

    private Path createRootDefinitionPath(Path profilePath) throws IOException {
        return PathUtils.createPath(profilePath, SnapshotPath.DOMAIN_DEF.getPath());
    }

    /**
     * <p>Recursively saves domain configuration elements.</p>
     */
    private void saveConfigurationTree(Path parentPath,
                                       Collection<DomainElementModel> elements,
                                       DomainElementModel parent,
                                       JobStopper jobStopper) throws IOException {
        for (DomainElementModel element : elements) {
            // A stop breaks only this level's loop. Each enclosing level checks again before its
            // next element and breaks too, so the recursion unwinds without writing more.
            if (jobStopper.isStopped()) {
                break;
            }
            // Creates the element's directory; its shape depends on the element's and parent's
            // region and version codes.
            Path elementPath = new StartingPathGenerator(parentPath, element, parent).createStartingPath();
            // Attributes and info are written into the element directory before its references and
            // children.
            saveElementAttributes(elementPath, element);
            saveElementInformation(elementPath, element);
            for (DomainElementRefModel reference : element.getReferences()) {
                if (jobStopper.isStopped()) {
                    break;
                }
                saveElementReference(elementPath, reference);
            }
            // Children go beneath this element's directory with this element as parent. A parent
            // with a region code forces the flat collection/code layout on its children.
            saveConfigurationTree(elementPath, element.getChildren(), element, jobStopper);
        }
    }

    /**
     * Carries the parent directory, the element and its parent element, and computes and creates
     * the element's directory from them.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private static class StartingPathGenerator {
        Path parentPath;
        DomainElementModel elementModel;
        DomainElementModel parentModel;

        private Path createStartingPath() throws IOException {
            return PathUtils.createPath(parentPath, getElementCollectionPath());
        }

        private boolean canCreateRegionAndVersionPath() {
            return elementModel.getRegionCode() != null
                    && elementModel.getVersionCode() != null;
        }

        private boolean isParentWithoutVersion() {
            return parentModel == null
                    || parentModel.getRegionCode() == null;
        }

        /**
         * <p>Generates nested path structure (collection/element code) or, for a versioned element,
         * relative path/collection/regions/region/version/element code</p>
         *
         * @return nested path structure
         */
        private Path getElementCollectionPath() {
            // The region/version layout applies only when there is no parent, or the parent has no
            // region code, and the element has both region and version codes.
            boolean isRegionAndVersion = isParentWithoutVersion()
                    && canCreateRegionAndVersionPath();
            if (isRegionAndVersion) {
                // In this branch the path starts with the parent directory string plus any
                // relative path, followed by collection, the REGIONS segment, region, version and
                // element code.
                return Paths.get(
                        buildRelativePath(parentPath, elementModel),
                        elementModel.getCollectionCode(),
                        SnapshotPath.REGIONS.getPath(),
                        elementModel.getRegionCode(),
                        elementModel.getVersionCode(),
                        elementModel.getCode());
            }
            // Example: collection "C" and code "E" give C/E, which createStartingPath passes to
            // PathUtils.createPath with the parent directory.
            return Paths.get(elementModel.getCollectionCode(), elementModel.getCode());
        }

        private String buildRelativePath(Path parentPath, DomainElementModel elementModel) {
            String relativePath = elementModel.getRelativePath();
            // A null, empty or whitespace-only relative path leaves the parent directory as is.
            // Otherwise it is appended, so parent /x with relative path a/b gives /x/a/b.
            if (StringUtils.isBlank(relativePath)) {
                return parentPath.toString();
            }
            Path relativePathResolved = Paths.get(parentPath.toString(), relativePath);
            return relativePathResolved.toString();
        }
    }

    private void saveElementInformation(Path elementPath, DomainElementModel element) throws IOException {
        log.debug("saving element info for path: {}", elementPath);
        domainWriter.writeElementInformation(elementPath, element);
        log.debug("saving element info for path: {} finished", elementPath);
    }

    private void saveElementAttributes(Path elementPath, DomainElementModel element) throws IOException {
        log.debug("saving element attributes for path: {}", elementPath);
        domainWriter.writeElementAttributes(elementPath, element);
        log.debug("saving element attributes for path: {} finished", elementPath);
    }

    private void saveElementReference(Path elementPath, DomainElementRefModel reference) throws IOException {
        // Each reference gets its own directory, elementPath/collectionCode/elementCode, and the
        // reference file inside it holds the reference's path.
        Path referencePath = createReferencePath(elementPath, reference);
        log.debug("saving element reference for path: {}", referencePath);
        domainWriter.writeElementReference(referencePath, reference.getPath());
        log.debug("saving element reference for path: {} finished", referencePath);
    }

    private Path createReferencePath(Path elementPath, DomainElementRefModel reference) throws IOException {
        // The directory is created here, so writeElementReference only has to create and fill the
        // file.
        return PathUtils.createPath(elementPath, getElementCollectionPath(reference.getCollectionCode(), reference.getElementCode()));
    }

    private Path getElementCollectionPath(String collectionCode, String elementCode) {
        return Paths.get(collectionCode, elementCode);
    }

}
