/*
 * Lays out a snapshot directory on disk with DomainWriter, then runs DomainImportJob over the root
 * and records what it passes to its import callback for each profile. Under the profile,
 * DOMAIN_DEF holds the XML definition. DOMAIN_CONF holds one directory per element, named by
 * collection code and element code, with children nested under their parent, references stored as
 * a file holding a path, and regional elements under REGIONS/region/version. The first test checks
 * the definition built for profile P: its export type, the top-level elements in order, their
 * attributes, extra attributes, children, references, and the region and version that children
 * inherit. The second test checks that a profile with neither a definition nor elements is
 * skipped.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.domain.DomainImportResult;
import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.core.imports.xml.domain.DomainTypeCollections;
import io.oblevik.core.imports.xml.domain.DomainTypes;
import io.oblevik.core.imports.xml.domain.ExportType;
import io.oblevik.core.snapshot.job.exp.domain.DomainWriter;
import io.oblevik.core.snapshot.job.imp.domain.DomainJobResult;
import io.oblevik.core.snapshot.model.DomainElementModel;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainAttributeModel;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainSupportedFiles;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.xml.namespace.QName;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class DomainImportJobTest {

    /**
     * JUnit supplies a fresh temporary directory for each test, and it serves as the snapshot root
     * passed to the job.
     */
    @TempDir
    Path root;

    @Test
    void readsBackTheExportedElementTree() throws Exception {
        Path profile = Files.createDirectories(root.resolve("P"));
        // The file declares DEFINITION_ONLY, yet the definition handed to the callback is expected
        // to be ALL, since elements are also present.
        writeDefinition(profile.resolve(SnapshotPath.DOMAIN_DEF.getPath()).resolve("P.xml"));
        Path conf = profile.resolve(SnapshotPath.DOMAIN_CONF.getPath());
        DomainWriter writer = new DomainWriter();

        // P1 is in collection "policy" with collection type POLICY and tag TAG, matching the
        // getters checked on the imported element.
        DomainElementModel policy = new DomainElementModel("P1", "Policy 1", "d", 1, "policy", "POLICY", null, List.of("TAG"));
        // addAttribute produces a domain attribute with ref type PARAMETER and ref name
        // rates.base, while addLocalAttribute produces an extra attribute of type string holding a
        // LITERAL value.
        policy.addAttribute(new DomainAttributeModel("rate", null, null, null, "PARAMETER", "rates.base"));
        policy.addLocalAttribute(new DomainAttributeModel("note", "Note", "n", "string", "LITERAL", "free text"));
        Path policyPath = Files.createDirectories(conf.resolve("policy/P1"));
        // Information and attributes are written by separate calls; R1 below gets only the
        // information file, so it is imported without attributes.
        writer.writeElementInformation(policyPath, policy);
        writer.writeElementAttributes(policyPath, policy);
        Path risk = Files.createDirectories(policyPath.resolve("risk/R1"));
        writer.writeElementInformation(risk, new DomainElementModel("R1", "Risk", null, 2, "risk", "RISK", null, null));
        Path reference = Files.createDirectories(policyPath.resolve("risk/R2"));
        // R2 has only a reference file, so it becomes a reference of P1 rather than a child. The
        // stored path has no trailing slash, but the imported path is expected to end in "/". Its
        // expected collection type RISK matches the risk collection of the POLICY type in the
        // definition.
        Files.writeString(reference.resolve(DomainSupportedFiles.REFERENCE.getFileName()), "/policy[P0]/risk[R2]");
        // The directory levels under REGIONS give P2 region code REG and version 3, which the
        // assertions below read back.
        Path regional = Files.createDirectories(conf.resolve("policy").resolve(SnapshotPath.REGIONS.getPath()).resolve("REG/3/P2"));
        writer.writeElementInformation(regional, new DomainElementModel("P2", "Policy 2", null, 1, "policy", "POLICY", null, List.of()));
        // R5 is nested under the regional element and is expected to inherit REG and version 3 as
        // a child.
        Path regionalChild = Files.createDirectories(regional.resolve("risk/R5"));
        writer.writeElementInformation(regionalChild, new DomainElementModel("R5", "Risk 5", null, 2, "risk", "RISK", null, null));

        Map<String, DomainDefinition> imported = new HashMap<>();
        // The callback records each definition under its profile code and reports OK, so the test
        // can inspect exactly what the job produced.
        DomainImportJob job = new DomainImportJob((code, definition, remove) -> {
            imported.put(code, definition);
            return new DomainImportResult(GeneralImportStatus.OK, "done");
        }, null, root, null);
        // The cast is needed because importElements is declared with a more general result type.
        DomainJobResult result = (DomainJobResult) job.importElements();

        assertThat(result.getProfileImportResults()).containsOnlyKeys("P");
        DomainDefinition definition = imported.get("P");
        assertThat(definition.getExportType()).isEqualTo(ExportType.ALL);
        List<DomainElement> elements = definition.getDomainElements().getDomainElement();
        // Only top-level elements are in this list, with P1 before P2; R1, R2 and R5 appear only
        // inside their parents.
        assertThat(elements).extracting(DomainElement::getCode).containsExactly("P1", "P2");

        DomainElement p1 = elements.get(0);
        assertThat(p1.getName()).isEqualTo("Policy 1");
        assertThat(p1.getCollectionCode()).isEqualTo("policy");
        assertThat(p1.getCollectionTypeCode()).isEqualTo("POLICY");
        assertThat(p1.getRegionCode()).isNull();
        assertThat(p1.getTags().getTagName()).containsExactly("TAG");
        assertThat(p1.getDomainAttributes().getDomainAttribute()).singleElement().satisfies(a -> {
            assertThat(a.getAttributeCode()).isEqualTo("rate");
            assertThat(a.getRefType()).isEqualTo(AttributeValueType.PARAMETER);
            assertThat(a.getRefName()).isEqualTo("rates.base");
        });
        assertThat(p1.getDomainExtraAttrs().getDomainExtraAttr()).singleElement().satisfies(a -> {
            assertThat(a.getCode()).isEqualTo("note");
            assertThat(a.getAttrType()).isEqualTo("string");
            assertThat(a.getRefType()).isEqualTo(AttributeValueType.LITERAL);
            assertThat(a.getAttrValue()).isEqualTo("free text");
        });
        assertThat(p1.getChildren().getChildElement()).singleElement().satisfies(child -> {
            assertThat(child.getCode()).isEqualTo("R1");
            assertThat(child.getCollectionTypeCode()).isEqualTo("RISK");
            // R1 was created with null tags, and that is expected to leave no tags element at all.
            assertThat(child.getTags()).isNull();
        });
        assertThat(p1.getReferences().getReference()).singleElement().satisfies(ref -> {
            assertThat(ref.getPath()).isEqualTo("/policy[P0]/risk[R2]/");
            assertThat(ref.getCollectionCode()).isEqualTo("risk");
            assertThat(ref.getCollectionTypeCode()).isEqualTo("RISK");
        });

        DomainElement p2 = elements.get(1);
        assertThat(p2.getRegionCode()).isEqualTo("REG");
        assertThat(p2.getVersionNumber()).isEqualTo("3");
        assertThat(p2.getProfile()).isEqualTo("P");
        assertThat(p2.getChildren().getChildElement()).singleElement().satisfies(child -> {
            assertThat(child.getRegionCode()).isEqualTo("REG");
            assertThat(child.getVersionNumber()).isEqualTo("3");
        });
    }

    @Test
    void profileWithoutDefinitionAndElementsIsSkipped() throws Exception {
        // Only an empty DOMAIN_CONF directory exists for EMPTY: there is no definition and no
        // element.
        Files.createDirectories(root.resolve("EMPTY").resolve(SnapshotPath.DOMAIN_CONF.getPath()));

        DomainJobResult result = (DomainJobResult) new DomainImportJob((code, definition, remove) -> {
            // Any call to the callback fails the test, so the job must not import the skipped
            // profile.
            throw new AssertionError("nothing to import");
        }, null, root, null).importElements();

        assertThat(result.getProfileImportResults()).isEmpty();
        // With no per-profile result, the overall status is SKIP.
        assertThat(result.getJobStatus()).isEqualTo(GeneralImportStatus.SKIP);
    }

    private static void writeDefinition(Path file) throws Exception {
        DomainDefinition definition = new DomainDefinition();
        definition.setExportType(ExportType.DEFINITION_ONLY);
        DomainTypes types = new DomainTypes();
        // The type chain is ROOT, which holds a policy collection of POLICY, then POLICY, which
        // holds a risk collection of RISK; RISK holds no collection.
        types.getDomainType().add(type("ROOT", true, "policy", "POLICY"));
        types.getDomainType().add(type("POLICY", false, "risk", "RISK"));
        types.getDomainType().add(type("RISK", false, null, null));
        definition.setDomainTypes(types);
        Marshaller marshaller = JAXBContext.newInstance(DomainDefinition.class).createMarshaller();
        Files.createDirectories(file.getParent());
        try (var out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // The definition is wrapped in a JAXBElement named domainDefinition, so the marshaller
            // writes it under that root element.
            marshaller.marshal(new JAXBElement<>(QName.valueOf("domainDefinition"), DomainDefinition.class, definition), out);
        }
    }

    private static DomainType type(String code, boolean root, String collection, String collectionType) {
        DomainType type = new DomainType();
        type.setCode(code);
        type.setRootType(root);
        // Without a collection, typeCollections is left unset rather than set to an empty
        // container.
        if (collection != null) {
            DomainTypeCollection typeCollection = new DomainTypeCollection();
            typeCollection.setCode(collection);
            typeCollection.setCollectionTypeCode(collectionType);
            type.setTypeCollections(new DomainTypeCollections());
            type.getTypeCollections().getTypeCollection().add(typeCollection);
        }
        return type;
    }
}
