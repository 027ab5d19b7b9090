/*
 * Writes the files of a domain snapshot: one XML definition file per profile, and for each element
 * an info file, an attributes file and reference files. The element files go through
 * SnapshotModelConverter instances backed by SnapshotTomlFileParser. Both converters are built
 * once in the constructor and reused by every write. SnapshotExportDomainServiceImpl owns one
 * writer and calls it while walking profiles and element trees, so each call receives a directory
 * that the caller has already created.
 */
package io.oblevik.core.snapshot.job.exp.domain;

import io.oblevik.core.exports.DomainXMLExporter;
import io.oblevik.core.imports.FakeProgressListener;
import io.oblevik.core.mp.service.domain.DomainExpImpService;
import io.oblevik.core.snapshot.model.DomainElementModel;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainAttributeModel;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainElementAttributesWrapper;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainElementWrapper;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainSupportedFiles;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DomainWriter {

    /**
     * Name pattern for the definition file: profile code "P1" gives "P1.xml".
     */
    private static final String DOMAIN_DEF_FILE_NAME = "%s.xml";

    private SnapshotModelConverter<DomainElementAttributesWrapper> attributesConverter;
    private SnapshotModelConverter<DomainElementWrapper> domainElementInfoConverter;

    public DomainWriter() {
        attributesConverter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementAttributesWrapper.class);
        domainElementInfoConverter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementWrapper.class);
    }

    public void writeDefinition(Path definitionPath,
                                String profileCode,
                                DomainExpImpService domainExpImpService,
                                String currentProfileCode) throws IOException {
        // The file is named after the exported profile, not the current profile.
        Path definitionFile = PathUtils.createFile(definitionPath, String.format(DOMAIN_DEF_FILE_NAME, profileCode));
        DomainXMLExporter exporter = new DomainXMLExporter(domainExpImpService, profileCode, true);
        // The root element must be built before marshal is called, because marshal serializes the
        // tree built here.
        exporter.createRootElement(new FakeProgressListener(), currentProfileCode);
        // A marshalling failure is propagated to the caller as an IOException, as is an
        // IOException from the write.
        try {
            Files.write(definitionFile, exporter.marshal().getBytes(StandardCharsets.UTF_8));
        } catch (JAXBException e) {
            log.error("could not write domain definition for profile " + profileCode, e);
            throw new IOException("could not write domain definition for profile " + profileCode, e);
        }
    }

    public void writeElementInformation(Path elementPath, DomainElementModel domainElement) throws IOException {
        // The info file sits directly in the element directory and stores the element's name,
        // description and tag names.
        Path configurationFile = elementPath.resolve(DomainSupportedFiles.INFO.getFileName());
        domainElementInfoConverter.write(configurationFile, new DomainElementWrapper(domainElement.getName(),
                domainElement.getDescription(), domainElement.getTagsName()));
    }

    public void writeElementAttributes(Path elementPath, DomainElementModel domainElement) throws IOException {
        Path configurationFile = elementPath.resolve(DomainSupportedFiles.ATTRIBUTES.getFileName());
        // Both attribute lists are sorted in place by attribute code, so the written file has a
        // stable order whatever order the model held. The domainElement's own lists are reordered
        // as well, and a null list is passed through unsorted.
        List<DomainAttributeModel> attributes = domainElement.getAttr();
        if (attributes != null) {
            attributes.sort(Comparator.comparing(DomainAttributeModel::getAttributeCode));
        }
        List<DomainAttributeModel> localAttributes = domainElement.getLocalAttr();
        if (localAttributes != null) {
            localAttributes.sort(Comparator.comparing(DomainAttributeModel::getAttributeCode));
        }
        attributesConverter.write(configurationFile, new DomainElementAttributesWrapper(attributes, localAttributes), 2);
    }

    /**
     * Package-private. It writes the reference target path as UTF-8 text into the reference file
     * inside elementPath, creating the file first when it is missing.
     */
    void writeElementReference(Path elementPath, String referencePath) throws IOException {
        if (!PathUtils.hasFile(elementPath, DomainSupportedFiles.REFERENCE.getFileName())) {
            PathUtils.createFile(elementPath, DomainSupportedFiles.REFERENCE.getFileName());
        }
        Path refFile = elementPath.resolve(DomainSupportedFiles.REFERENCE.getFileName());
        // Files.write with default options truncates, so a second reference written to the same
        // directory replaces the first.
        Files.write(refFile, referencePath.getBytes(StandardCharsets.UTF_8));
    }

}
