/*
 * Imports domain definitions into a profile through SnapshotDomainImporter, then checks the saved
 * types and elements with the domain and tag services. Each definition is XML built by xml,
 * unmarshalled with JAXB into a DomainDefinition, and wrapped with an ImportConfiguration in a
 * DomainImportContext. Tests vary that XML by string replacement to rename the root, add a
 * collection, add tags or change the export type. Successive imports into one profile check that
 * an unchanged definition is skipped, an unknown collection is refused, a definition-only import
 * saves no elements, and elements missing from a later import are removed.
 */
package io.oblevik.jobs.imports;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.DomainImportResult;
import io.oblevik.core.imports.domain.ImportConfiguration;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.snapshot.job.imp.SnapshotDomainImporter;

import jakarta.xml.bind.JAXB;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * I7: a domain definition (types with collections and attributes, elements) imported into a
 * profile, as the XML of a domain export describes it.
 */
class DomainImportJobTest extends ExcelJobSupport {

    @Autowired
    SnapshotDomainImporter domainImporter;
    @Autowired
    DomainTypeService typeService;
    @Autowired
    DomainElementService elementService;
    @Autowired
    TagService tagService;

    /**
     * Builds two types: <prefix>_ROOT, a root type with a multiple collection products holding
     * <prefix>_PRODUCT elements, and <prefix>_PRODUCT with one business attribute color. Each
     * given string becomes a domainElement with that code and name, placed in elementCollection,
     * with color set to the literal red. Any collection other than products points the elements at
     * a collection the root does not declare.
     */
    static String xml(String prefix, String elementCollection, String... elements) {
        StringBuilder sb = new StringBuilder("<domainDefinition><exportType>ALL</exportType><domainTypes>"
                + "<domainType><code>" + prefix + "_ROOT</code><name>root</name><rootType>true</rootType>"
                + "<typeNature>PRODUCT</typeNature><typeCollections><typeCollection><code>products</code><name>products</name>"
                + "<multiple>true</multiple><visible>true</visible><order>1</order><collectionTypeCode>" + prefix + "_PRODUCT"
                + "</collectionTypeCode></typeCollection></typeCollections></domainType>"
                + "<domainType><code>" + prefix + "_PRODUCT</code><name>product</name><rootType>false</rootType>"
                + "<typeNature>PRODUCT</typeNature><typeAttributes><typeAttribute><code>color</code><name>color</name>"
                + "<attributeType>business</attributeType><order>1</order></typeAttribute></typeAttributes></domainType>"
                + "</domainTypes><domainElements>");
        // An empty elements list still yields an empty domainElements block, and a repeated string
        // yields two elements with the same code.
        for (String element : elements) {
            sb.append("<domainElement><code>").append(element).append("</code><name>").append(element).append("</name>")
                    .append("<collectionCode>").append(elementCollection).append("</collectionCode><collectionTypeCode>")
                    .append(prefix).append("_PRODUCT</collectionTypeCode><domainAttributes><domainAttribute>")
                    .append("<attributeCode>color</attributeCode><refType>LITERAL</refType><refName>red</refName>")
                    .append("</domainAttribute></domainAttributes></domainElement>");
        }
        return sb.append("</domainElements></domainDefinition>").toString();
    }

    private DomainImportResult importDomain(String xml, String profile, boolean deleteUnused) {
        // Builds the two-argument configuration from the deleteUnused flag and the profile code.
        return importDomain(xml, new ImportConfiguration(deleteUnused, profile));
    }

    private DomainImportResult importDomain(String xml, ImportConfiguration configuration) {
        DomainDefinition definition = JAXB.unmarshal(new StringReader(xml), DomainDefinition.class);
        // Every import through this helper is marked as a snapshot import; the single-product test
        // bypasses it because its delete-unused behaviour depends on not being one.
        return domainImporter.importDomain(DomainImportContext.of(definition, configuration.setSnapshotImport(true)));
    }

    @Test
    void importsTypesAndElementsThenSkipsTheSameDefinition() {
        String profile = unique("DIMP");
        signIn("dimp-admin", profile);
        String prefix = unique("DI");

        DomainImportResult result = importDomain(xml(prefix, "products", "car", "boat"), profile, false);

        // Either OK or PUBLISHED counts as success, and the result message is shown if the
        // assertion fails.
        assertThat(result.getImportStatus()).as(result.getMessage()).isIn(GeneralImportStatus.OK, GeneralImportStatus.PUBLISHED);
        assertThat(typeService.getType(profile, prefix + "_ROOT").isRootType()).isTrue();
        assertThat(typeService.getAttributeList(typeService.getType(profile, prefix + "_PRODUCT").getId()))
                .extracting(a -> a.getCode()).containsExactly("color");
        assertThat(elementService.findAllChildren(profile, null)).extracting(DomainElementDto::getCode)
                .containsExactlyInAnyOrder("car", "boat");

        // Importing the identical XML again must be detected as unchanged and reported as SKIP.
        assertThat(importDomain(xml(prefix, "products", "car", "boat"), profile, false).getImportStatus())
                .isEqualTo(GeneralImportStatus.SKIP);
    }

    @Test
    void elementOfAnUnknownCollectionFailsValidationAndNothingIsSaved() {
        String profile = unique("DIMP");
        signIn("dimp-admin", profile);
        String prefix = unique("DI");

        // The element names the collection nowhere, which the root type does not declare, so
        // validation fails.
        DomainImportResult result = importDomain(xml(prefix, "nowhere", "car"), profile, false);

        assertThat(result.getImportStatus()).isEqualTo(GeneralImportStatus.ERROR);
        // The root type, valid on its own, is not saved either: an ERROR result leaves the profile
        // without the imported types.
        assertThat(typeService.getType(profile, prefix + "_ROOT")).isNull();
    }

    @Test
    void definitionOnlyImportSkipsElementsAndDeleteUnusedRemovesMissingOnes() {
        String profile = unique("DIMP");
        signIn("dimp-admin", profile);
        String prefix = unique("DI");

        // This three-argument configuration is expected to save the types and none of the
        // elements.
        importDomain(xml(prefix, "products", "car"), new ImportConfiguration(false, true, profile));
        assertThat(typeService.getType(profile, prefix + "_PRODUCT")).isNotNull();
        assertThat(elementService.findAllChildren(profile, null)).isEmpty();

        // car and boat are imported without deleting, then car alone with deleteUnused true, which
        // must remove boat.
        importDomain(xml(prefix, "products", "car", "boat"), profile, false);
        importDomain(xml(prefix, "products", "car"), profile, true);
        assertThat(elementService.findAllChildren(profile, null)).extracting(DomainElementDto::getCode).containsExactly("car");
    }

    @Test
    void rootTypeImportedUnderANewCodeTakesOverTheRootAndIsNotDeletedAsUnused() {
        String profile = unique("DIMP");
        signIn("dimp-admin", profile);
        String prefix = unique("DI");

        importDomain(xml(prefix, "products", "car"), profile, false);
        // Renames every occurrence of <prefix>_ROOT to <prefix>_TOP and imports with deleteUnused
        // true.
        DomainImportResult result = importDomain(xml(prefix, "products", "car").replace(prefix + "_ROOT", prefix + "_TOP"), profile, true);

        assertThat(result.getImportStatus()).as(result.getMessage()).isIn(GeneralImportStatus.OK, GeneralImportStatus.PUBLISHED);
        assertThat(typeService.getType(profile, prefix + "_ROOT")).isNull();
        DomainTypeDto root = typeService.getType(profile, prefix + "_TOP");
        assertThat(root).as("the renamed root must not be archived as unused").isNotNull();
        assertThat(root.isRootType()).isTrue();
        assertThat(elementService.findAllChildren(profile, null)).extracting(DomainElementDto::getCode).containsExactly("car");
    }

    @Test
    void singleProductImportSparesASiblingWhoseCollectionCodeBeginsWithTheProducts() {
        String profile = unique("DIMP");
        signIn("dimp-admin", profile);
        String prefix = unique("DI");
        // This string replaces the closing </typeCollections> tag: it appends a second collection
        // productsOld of the product type to the root, then closes the list again. The first
        // import uses it with two car elements, which replaceFirst splits into one in products and
        // one in productsOld.
        String oldProducts = "<typeCollection><code>productsOld</code><name>productsOld</name><multiple>true</multiple>"
                + "<visible>true</visible><order>2</order><collectionTypeCode>" + prefix + "_PRODUCT</collectionTypeCode>"
                + "</typeCollection></typeCollections>";
        // "car" in products and a sibling "car" in productsOld
        importDomain(xml(prefix, "productsOld", "car", "car").replaceFirst("<collectionCode>productsOld<", "<collectionCode>products<")
                .replace("</typeCollections>", oldProducts), profile, false);

        // The root and collections are the same, but there is only one car, in products, and the
        // export type is SINGLE_PRODUCT.
        DomainDefinition product = JAXB.unmarshal(new StringReader(xml(prefix, "products", "car")
                .replace("</typeCollections>", oldProducts)
                .replace("<exportType>ALL<", "<exportType>SINGLE_PRODUCT<")), DomainDefinition.class);
        // not a snapshot import: only then does deleteUnused keep to the imported product
        domainImporter.importDomain(DomainImportContext.of(product, new ImportConfiguration(true, profile)));

        // The productsOld car survives the delete-unused import of the products car, even though
        // its collection code starts with products.
        assertThat(elementService.findAllChildren(profile, null)).extracting(DomainElementDto::getCollectionCode)
                .containsExactlyInAnyOrder("products", "productsOld");
    }

    @Test
    void reimportWithoutTagsBlockKeepsTheElementTags() {
        String profile = unique("DIMP");
        signIn("dimp-admin", profile);
        String prefix = unique("DI");
        // An active tag with a unique name is created first, so the import can refer to it by
        // name.
        TagDto tag = new TagDto();
        tag.setName(unique("DITAG"));
        tag.setActive(true);
        tagService.add(tag);
        String untagged = xml(prefix, "products", "car");
        // The tags block is inserted ahead of domainAttributes in the only element, so car is
        // tagged by the first import.
        importDomain(untagged.replace("<domainAttributes>", "<tags><tagName>" + tag.getName() + "</tagName></tags><domainAttributes>"),
                profile, false);
        assertThat(elementService.findAllChildren(profile, null)).singleElement()
                .satisfies(e -> assertThat(e.getTagsName()).containsExactly(tag.getName()));

        // The same XML without any tags block must count as unchanged and leave the tag on car.
        DomainImportResult result = importDomain(untagged, profile, false);

        assertThat(result.getImportStatus()).as(result.getMessage()).isEqualTo(GeneralImportStatus.SKIP);
        assertThat(elementService.findAllChildren(profile, null)).singleElement()
                .satisfies(e -> assertThat(e.getTagsName()).containsExactly(tag.getName()));
    }
}
