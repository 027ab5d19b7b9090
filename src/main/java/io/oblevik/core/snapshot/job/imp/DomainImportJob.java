/*
 * Turns each profile directory under the job root into a DomainDefinition, hands it to the import
 * service and collects one result per profile. readProfile unmarshals the XML definition, indexes
 * its types by code and then walks the configuration tree. In that walk, readChildren lists the
 * collection directories, and readElement builds a DomainElement from its INFO and ATTRIBUTES
 * files and recurses into its own collections. Owner carries the type, region version and profile
 * that each level inherits. A failure inside one profile becomes that profile's ERROR result, and
 * a failure outside the loop sets the job error.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.domain.DomainImportResult;
import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.ChildElement;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.core.imports.xml.domain.ExportType;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.job.imp.domain.DomainJobResult;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainAttributeModel;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainElementAttributesWrapper;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainElementWrapper;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainSupportedFiles;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import org.springframework.security.core.context.SecurityContext;

import javax.xml.transform.stream.StreamSource;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Imports "@domains/&lt;profile&gt;/": the type definition "&lt;DOMAIN_DEF&gt;/&lt;profile&gt;.xml" and the element
 * tree under "&lt;DOMAIN_CONF&gt;", written as "&lt;collection&gt;/&lt;code&gt;/" directories (regional
 * elements as "&lt;collection&gt;/&lt;REGIONS&gt;/&lt;region&gt;/&lt;version&gt;/&lt;code&gt;/") holding the INFO and
 * ATTRIBUTES files; a "&lt;collection&gt;/&lt;code&gt;/" directory holding a REFERENCE file is a reference.
 * Collection type codes are not stored in the tree and come from the type definition.
 */
class DomainImportJob extends ImportJob {

    /**
     * Filled with the profile name, so profile "main" reads "main.xml" in the DOMAIN_DEF
     * directory.
     */
    private static final String DEFINITION_FILE_TEMPLATE = "%s.xml";
    /**
     * Appended to reference paths that lack a trailing slash.
     */
    private static final String PATH_SEPARATOR = "/";

    private final SnapshotImportDomainService domainService;
    private final ElementConfiguration elementConfiguration;
    /**
     * One reader for the per-element INFO files and one for the ATTRIBUTES files, both TOML and
     * both created per job.
     */
    private final SnapshotModelConverter<DomainElementWrapper> infoReader =
            new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementWrapper.class);
    private final SnapshotModelConverter<DomainElementAttributesWrapper> attributesReader =
            new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementAttributesWrapper.class);

    DomainImportJob(SnapshotImportDomainService domainService, ElementConfiguration elementConfiguration,
                    Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.domainService = domainService;
        this.elementConfiguration = elementConfiguration;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.DOMAIN;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        // Accumulates the per-profile results, and a top-level failure sets its error.
        DomainJobResult jobResult = new DomainJobResult(null, null, new HashMap<>());
        // With a null configuration, removeNotInSnapshot is false for every profile.
        boolean removeNotInSnapshot = elementConfiguration != null && FilterUtils.isRemoveNotInSnapshot(elementConfiguration);
        try {
            // Each subdirectory of the job root is a profile, named by its directory.
            for (Path profileDirectory : directories(rootJobDirectoryPath)) {
                String profile = name(profileDirectory);
                DomainImportResult result;
                try {
                    DomainDefinition definition = readProfile(profileDirectory, profile);
                    // A profile with neither types nor elements is skipped and gets no result
                    // entry.
                    if (definition == null) {
                        continue;
                    }
                    result = domainService.importDomain(profile, definition, removeNotInSnapshot);
                } catch (Exception e) {
                    log.error("Error importing domain of profile {}", profile, e);
                    result = new DomainImportResult(GeneralImportStatus.ERROR, e.getMessage());
                }
                jobResult.addToImportResultsToProfiles(Map.of(profile, result));
            }
        } catch (Exception e) {
            log.error("Error importing domain snapshot", e);
            jobResult.setError(e.getMessage());
        }
        return jobResult;
    }

    /**
     * The definition of the profile with its elements; null when the directory holds neither.
     */
    DomainDefinition readProfile(Path profileDirectory, String profile) throws IOException, JAXBException {
        // A missing or empty XML file still gives a definition marked DEFINITION_ONLY, so the
        // element tree can be read without one.
        DomainDefinition definition = readDefinition(
                profileDirectory.resolve(SnapshotPath.DOMAIN_DEF.getPath()).resolve(String.format(DEFINITION_FILE_TEMPLATE, profile)));
        // Maps type codes to types for Owner's collection lookups. A later type with the same code
        // replaces the earlier one.
        Map<String, DomainType> types = new HashMap<>();
        String rootType = null;
        if (definition.getDomainTypes() != null) {
            for (DomainType type : definition.getDomainTypes().getDomainType()) {
                types.put(type.getCode(), type);
                // If several types are marked as root, the last one wins. With none marked,
                // top-level collections get null type codes.
                if (type.isRootType()) {
                    rootType = type.getCode();
                }
            }
        }
        Path configuration = profileDirectory.resolve(SnapshotPath.DOMAIN_CONF.getPath());
        if (Files.isDirectory(configuration)) {
            List<DomainElement> elements = new ArrayList<>();
            // The walk starts with the root type owning the top-level collections and with no
            // region or version.
            readChildren(configuration, new Owner(types, rootType, null, null, profile), elements, new ArrayList<>());
            // Only a non-empty tree replaces any elements from the XML and switches the export
            // type to ALL.
            if (!elements.isEmpty()) {
                DomainElements domainElements = new DomainElements();
                domainElements.getDomainElement().addAll(elements);
                definition.setDomainElements(domainElements);
                definition.setExportType(ExportType.ALL);
            }
        }
        // Example: no XML file and an empty or missing DOMAIN_CONF give no types and no elements,
        // so null tells importElements to skip the profile.
        if (types.isEmpty() && definition.getDomainElements() == null) {
            return null;
        }
        return definition;
    }

    private static DomainDefinition readDefinition(Path file) throws IOException, JAXBException {
        // An absent file and a zero-byte file are treated alike.
        if (!Files.isRegularFile(file) || Files.size(file) == 0) {
            DomainDefinition empty = new DomainDefinition();
            empty.setExportType(ExportType.DEFINITION_ONLY);
            return empty;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A new JAXBContext is built on each call.
            return JAXBContext.newInstance(DomainDefinition.class).createUnmarshaller()
                    .unmarshal(new StreamSource(reader), DomainDefinition.class).getValue();
        }
    }

    /**
     * Reads the collection directories below an element directory (or the configuration root).
     */
    private void readChildren(Path directory, Owner owner, List<DomainElement> children, List<Reference> references) throws IOException {
        // At each level every subdirectory is a collection, named by its collection code.
        for (Path collection : directories(directory)) {
            String collectionCode = name(collection);
            // Looked up once per collection from the owner's type. It is null when the type or the
            // collection is unknown.
            String collectionTypeCode = owner.collectionTypeCode(collectionCode);
            for (Path entry : directories(collection)) {
                // A REGIONS directory holds region, version and element levels instead of
                // elements. Example: "<coll>/<REGIONS>/R1/2/E" gives element E with region R1 and
                // version 2.
                if (SnapshotPath.REGIONS.getPath().equals(name(entry))) {
                    for (Path region : directories(entry)) {
                        for (Path version : directories(region)) {
                            for (Path element : directories(version)) {
                                addElement(readElement(element, collectionCode, collectionTypeCode,
                                        owner.withRegion(name(region), name(version))), children);
                            }
                        }
                    }
                } else if (Files.isRegularFile(entry.resolve(DomainSupportedFiles.REFERENCE.getFileName()))) {
                    references.add(readReference(entry, collectionCode, collectionTypeCode));
                } else {
                    addElement(readElement(entry, collectionCode, collectionTypeCode, owner), children);
                }
            }
        }
    }

    /**
     * Drops the null that readElement returns for directories without INFO.
     */
    private static void addElement(DomainElement element, List<DomainElement> children) {
        if (element != null) {
            children.add(element);
        }
    }

    private DomainElement readElement(Path directory, String collectionCode, String collectionTypeCode, Owner owner) throws IOException {
        Path infoFile = directory.resolve(DomainSupportedFiles.INFO.getFileName());
        // Without INFO the whole subtree is skipped, including any children below it.
        if (!Files.isRegularFile(infoFile)) {
            log.warn("Skipping domain directory without {}: {}", DomainSupportedFiles.INFO.getFileName(), directory);
            return null;
        }
        // When the reader yields null, the element keeps only its code, collection, region,
        // version and profile.
        DomainElementWrapper info = infoReader.createModel(infoFile);
        DomainElement element = new DomainElement();
        // The directory name is the element code.
        element.setCode(name(directory));
        element.setCollectionCode(collectionCode);
        element.setCollectionTypeCode(collectionTypeCode);
        element.setRegionCode(owner.regionCode());
        element.setVersionNumber(owner.versionNumber());
        element.setProfile(owner.profile());
        if (info != null) {
            element.setName(info.getName());
            element.setDescription(info.getDescription());
            // Tags are set only when INFO lists them, and an empty list still gives an empty Tags
            // element.
            if (info.getTagsName() != null) {
                DomainElement.Tags tags = new DomainElement.Tags();
                tags.getTagName().addAll(info.getTagsName());
                element.setTags(tags);
            }
        }
        // A missing ATTRIBUTES file still leaves empty attribute containers on the element.
        readAttributes(directory.resolve(DomainSupportedFiles.ATTRIBUTES.getFileName()), element);

        List<DomainElement> children = new ArrayList<>();
        List<Reference> references = new ArrayList<>();
        // Children keep this element's region and version. Their collections are resolved against
        // this element's collection type code.
        readChildren(directory, owner.forChildrenOf(collectionTypeCode), children, references);
        // Empty child and reference lists leave these properties unset rather than empty.
        if (!children.isEmpty()) {
            ChildElement childElement = new ChildElement();
            childElement.getChildElement().addAll(children);
            element.setChildren(childElement);
        }
        if (!references.isEmpty()) {
            DomainElement.References elementReferences = new DomainElement.References();
            elementReferences.getReference().addAll(references);
            element.setReferences(elementReferences);
        }
        return element;
    }

    private void readAttributes(Path file, DomainElement element) throws IOException {
        // Both containers are set on the element even when the file is missing or lists nothing.
        DomainElement.DomainAttributes attributes = new DomainElement.DomainAttributes();
        DomainElement.DomainExtraAttrs extraAttributes = new DomainElement.DomainExtraAttrs();
        DomainElementAttributesWrapper wrapper = Files.isRegularFile(file) ? attributesReader.createModel(file) : null;
        if (wrapper != null && wrapper.getAttr() != null) {
            // Each attr entry becomes a DomainAttribute with its code, value type and raw value.
            for (DomainAttributeModel model : wrapper.getAttr()) {
                DomainAttribute attribute = new DomainAttribute();
                attribute.setAttributeCode(model.getAttributeCode());
                attribute.setRefType(valueType(model.getRawType()));
                attribute.setRefName(model.getRawValue());
                attributes.getDomainAttribute().add(attribute);
            }
        }
        if (wrapper != null && wrapper.getLocalAttr() != null) {
            // Each localAttr entry becomes an extra attribute, which also carries a name, a
            // description and a type.
            for (DomainAttributeModel model : wrapper.getLocalAttr()) {
                DomainExtraAttribute attribute = new DomainExtraAttribute();
                attribute.setCode(model.getAttributeCode());
                attribute.setName(model.getName());
                attribute.setDescription(model.getDescription());
                attribute.setAttrType(model.getType());
                attribute.setRefType(valueType(model.getRawType()));
                attribute.setAttrValue(model.getRawValue());
                extraAttributes.getDomainExtraAttr().add(attribute);
            }
        }
        element.setDomainAttributes(attributes);
        element.setDomainExtraAttrs(extraAttributes);
    }

    /**
     * The raw type is the name of a value type (FUNCTION, PARAMETER, ...); anything else is a literal.
     */
    static AttributeValueType valueType(String rawType) {
        // Example: "PARAMETER" maps to its constant, while "text" or a wrongly cased name makes
        // valueOf throw and gives null, which means a literal.
        if (rawType == null) {
            return null;
        }
        try {
            return AttributeValueType.valueOf(rawType);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Reference readReference(Path directory, String collectionCode, String collectionTypeCode) throws IOException {
        // The REFERENCE file holds the referenced path as text, and surrounding whitespace and
        // newlines are trimmed.
        String path = new String(Files.readAllBytes(directory.resolve(DomainSupportedFiles.REFERENCE.getFileName())),
                StandardCharsets.UTF_8).trim();
        Reference reference = new Reference();
        // Example: "a/b" becomes "a/b/", and "a/b/" is kept as it is.
        reference.setPath(path.endsWith(PATH_SEPARATOR) ? path : path + PATH_SEPARATOR);
        reference.setCollectionCode(collectionCode);
        reference.setCollectionTypeCode(collectionTypeCode);
        return reference;
    }

    /**
     * A missing path yields an empty list, which ends the recursion on that branch.
     */
    private static List<Path> directories(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(directory)) {
            // Plain files such as INFO, ATTRIBUTES or REFERENCE are skipped. Sorting by name makes
            // the walk order independent of the order Files.list returns.
            return entries.filter(Files::isDirectory).sorted(Comparator.comparing(DomainImportJob::name)).toList();
        }
    }

    private static String name(Path path) {
        Path fileName = path.getFileName();
        // getFileName is null for a root path, which gives an empty name. Trailing slashes are
        // stripped from the name.
        return fileName == null ? "" : fileName.toString().replaceAll("/+$", "");
    }

    /**
     * What the elements of a directory level inherit: the type that owns their collections, the
     * region version (children of a regional element are written without their own region
     * directories) and the profile.
     */
    private record Owner(Map<String, DomainType> types, String typeCode, String regionCode, String versionNumber,
                         String profile) {

        /**
         * Example: if the owner type lists collection "items" with collection type "Item", the
         * directory "items" gets "Item". A null type code, an unknown type or no matching
         * collection gives null.
         */
        String collectionTypeCode(String collectionCode) {
            DomainType type = typeCode == null ? null : types.get(typeCode);
            if (type == null || type.getTypeCollections() == null) {
                return null;
            }
            return type.getTypeCollections().getTypeCollection().stream()
                    .filter(collection -> collectionCode.equals(collection.getCode()))
                    .map(DomainTypeCollection::getCollectionTypeCode)
                    .findFirst().orElse(null);
        }

        /**
         * Keeps the type and profile and replaces the region and version, for elements below a
         * REGIONS directory.
         */
        Owner withRegion(String region, String version) {
            return new Owner(types, typeCode, region, version, profile);
        }

        /**
         * Keeps the region and version, so the children of a regional element stay in that
         * version.
         */
        Owner forChildrenOf(String elementTypeCode) {
            return new Owner(types, elementTypeCode, regionCode, versionNumber, profile);
        }
    }
}
