/*
 * Builds a small domain for a fresh profile, exports it with DomainXMLExporter and unmarshals the
 * XML back into DomainDefinition with JAXB, so the assertions work on objects rather than text.
 * createRootElement must run before marshal produces the XML string. The two-argument exporter
 * gives a full export. Passing true as a third argument gives a definition-only export, which has
 * no elements section. The third test checks that a reference between elements carries the
 * collection and item type of its target.
 */
package io.oblevik.jobs.exports;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.exports.DomainXMLExporter;
import io.oblevik.core.imports.FakeProgressListener;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.ExportType;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainExpImpService;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.jobs.imports.ExcelJobSupport;

import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * E1: the domain of a profile (types and elements, or the definition only) as XML.
 */
class DomainXmlExportJobTest extends ExcelJobSupport {

    @Autowired
    DomainExpImpService expImpService;
    @Autowired
    DomainTypeService typeService;
    @Autowired
    DomainElementService elementService;

    /**
     * Same steps as the type helper in DomainJobSupport, which this class does not extend: a
     * PRODUCT type whose code is also its name.
     */
    private DomainTypeDto type(String code, String profile, boolean root) {
        DomainTypeDto dto = new DomainTypeDto(code);
        dto.setName(code);
        dto.setTypeNature(TypeNature.PRODUCT);
        dto.setRootType(root);
        return typeService.saveHeader(dto, profile);
    }

    /** A root type with a collection "products" of a product type, and the given products. */
    private void domain(String prefix, String profile, String... products) {
        DomainTypeDto root = type(prefix + "_ROOT", profile, true);
        DomainTypeDto product = type(prefix + "_PRODUCT", profile, false);
        DomainTypeCollectionDto collection = new DomainTypeCollectionDto("products");
        collection.setName("products");
        collection.setTypeId(root.getId());
        collection.setCollectionTypeId(product.getId());
        collection.setMultiple(true);
        collection.setVisible(true);
        int collectionId = typeService.save(collection).getId();
        // Each product is imported straight into the collection, without a parent or a region
        // version being set.
        for (String code : products) {
            DomainElementDto element = new DomainElementDto(code);
            element.setName(code);
            element.setCollectionId(collectionId);
            element.setProfileCode(profile);
            elementService.importCompleteElement(element, null, profile);
        }
    }

    /**
     * Builds the root element, marshals it, and checks for an XML declaration and a
     * domainDefinition element before parsing the result back.
     */
    private DomainDefinition export(DomainXMLExporter exporter, String profile) throws Exception {
        exporter.createRootElement(new FakeProgressListener(), profile);
        String xml = exporter.marshal();
        assertThat(xml).startsWith("<?xml").contains("<domainDefinition>");
        return JAXB.unmarshal(new StringReader(xml), DomainDefinition.class);
    }

    @Test
    void exportsTypesAndElementsOfTheProfile() throws Exception {
        String profile = unique("DEXP");
        signIn("dexp-admin", profile);
        String prefix = unique("DE");
        domain(prefix, profile, "car", "boat");

        DomainDefinition definition = export(new DomainXMLExporter(expImpService, profile), profile);

        // The two-argument constructor yields ExportType.ALL.
        assertThat(definition.getExportType()).isEqualTo(ExportType.ALL);
        assertThat(definition.getDomainTypes().getDomainType()).extracting(DomainType::getCode)
                .containsExactlyInAnyOrder(prefix + "_ROOT", prefix + "_PRODUCT");
        // The root type carries the single collection, and the item type appears as a code rather
        // than an id.
        DomainType root = definition.getDomainTypes().getDomainType().stream().filter(DomainType::isRootType).findFirst().orElseThrow();
        assertThat(root.getTypeCollections().getTypeCollection()).singleElement()
                .satisfies(c -> assertThat(c.getCollectionTypeCode()).isEqualTo(prefix + "_PRODUCT"));
        // Elements come out boat before car, although car was created first.
        assertThat(definition.getDomainElements().getDomainElement()).extracting(DomainElement::getCode, DomainElement::getCollectionCode)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("boat", "products"), org.assertj.core.groups.Tuple.tuple("car", "products"));
    }

    @Test
    void definitionOnlyExportLeavesElementsOut() throws Exception {
        String profile = unique("DEXP");
        signIn("dexp-admin", profile);
        String prefix = unique("DE");
        domain(prefix, profile, "car");

        // Passing true yields DEFINITION_ONLY: both types are exported, and getDomainElements is
        // null rather than empty.
        DomainDefinition definition = export(new DomainXMLExporter(expImpService, profile, true), profile);

        assertThat(definition.getExportType()).isEqualTo(ExportType.DEFINITION_ONLY);
        assertThat(definition.getDomainTypes().getDomainType()).hasSize(2);
        assertThat(definition.getDomainElements()).isNull();
    }

    @Test
    void referenceCarriesTheCollectionTypeOfTheReferencedElement() throws Exception {
        String profile = unique("DEXP");
        signIn("dexp-admin", profile);
        String prefix = unique("DE");
        domain(prefix, profile, "car", "boat");
        DomainTypeCollectionDto covers = new DomainTypeCollectionDto("covers");
        covers.setName("covers");
        covers.setTypeId(typeService.getType(profile, prefix + "_PRODUCT").getId());
        covers.setCollectionTypeId(type(prefix + "_COVER", profile, false).getId());
        covers.setMultiple(true);
        covers.setVisible(true);
        int coversId = typeService.save(covers).getId();
        // findAllChildren with a null second argument returns the top-level products, so car and
        // boat can be picked out by code.
        List<DomainElementDto> products = List.copyOf(elementService.findAllChildren(profile, null));
        DomainElementDto car = products.stream().filter(e -> e.getCode().equals("car")).findFirst().orElseThrow();
        DomainElementDto boat = products.stream().filter(e -> e.getCode().equals("boat")).findFirst().orElseThrow();
        DomainElementDto cover = new DomainElementDto("c1");
        cover.setName("c1");
        cover.setCollectionId(coversId);
        // parentId makes c1 a child of car.
        cover.setParentId(car.getId());
        cover.setProfileCode(profile);
        cover = elementService.importCompleteElement(cover, null, profile);
        // boat (a product) refers to the cover c1 of car
        elementService.saveReferences(List.of(cover.getId()), boat.getId(), null, profile);

        DomainDefinition definition = export(new DomainXMLExporter(expImpService, profile), profile);

        DomainElement exportedBoat = definition.getDomainElements().getDomainElement().stream()
                .filter(e -> e.getCode().equals("boat")).findFirst().orElseThrow();
        // The exported reference names the target's collection as "covers" and its item type as
        // prefix + "_COVER", both as codes.
        assertThat(exportedBoat.getReferences().getReference()).singleElement().satisfies(ref -> {
            assertThat(ref.getCollectionCode()).isEqualTo("covers");
            assertThat(ref.getCollectionTypeCode()).isEqualTo(prefix + "_COVER");
        });
    }
}
