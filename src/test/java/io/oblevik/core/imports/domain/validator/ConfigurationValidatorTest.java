/*
 * Builds small domain definitions in memory, runs DomainDefinitionValidator and then a
 * configuration validator over them, and inspects the validation messages and element count left
 * in the context. The types form a product root with a plans collection and a plan type that nests
 * itself through subplans. The three tests cover valid nested elements, four kinds of error in one
 * import, and an element of another profile, which the plain validator treats as a warning and the
 * snapshot validator as an error.
 */
package io.oblevik.core.imports.domain.validator;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.imports.ValidationMessage;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.ImportConfiguration;
import io.oblevik.core.imports.xml.domain.ChildElement;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeAttribute;
import io.oblevik.core.imports.xml.domain.DomainTypeAttributes;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.core.imports.xml.domain.DomainTypeCollections;
import io.oblevik.core.imports.xml.domain.DomainTypes;
import io.oblevik.core.imports.xml.domain.Reference;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationValidatorTest {

    /**
     * Root "product" with collection "plans" of type "plan"; "plan" has attribute "rate" and a
     * recursive collection "subplans" of type "plan".
     */
    private static List<DomainType> types() {
        DomainType root = type("product", true);
        // The root type owns plans, and elements in the tests are placed in plans or subplans.
        root.getTypeCollections().getTypeCollection().add(collection("plans", "plan"));
        DomainType plan = type("plan", false);
        // subplans points back to plan, so elements of one type can nest to any depth.
        plan.getTypeCollections().getTypeCollection().add(collection("subplans", "plan"));
        DomainTypeAttribute rate = new DomainTypeAttribute();
        rate.setCode("rate");
        // Only plan gets an attribute list, and rate is the only attribute an element may carry.
        plan.setTypeAttributes(new DomainTypeAttributes());
        plan.getTypeAttributes().getTypeAttribute().add(rate);
        return List.of(root, plan);
    }

    private static DomainType type(String code, boolean root) {
        DomainType type = new DomainType();
        type.setCode(code);
        type.setName(code);
        type.setRootType(root);
        // Each type starts with an empty collection list so the builders can add to it.
        type.setTypeCollections(new DomainTypeCollections());
        return type;
    }

    private static DomainTypeCollection collection(String code, String typeCode) {
        DomainTypeCollection collection = new DomainTypeCollection();
        collection.setCode(code);
        collection.setCollectionTypeCode(typeCode);
        return collection;
    }

    /**
     * Children are wrapped in a ChildElement only when there are some, so a leaf keeps no children
     * object.
     */
    private static DomainElement element(String code, String collection, String typeCode, DomainElement... children) {
        DomainElement element = new DomainElement();
        element.setCode(code);
        element.setName(code);
        element.setCollectionCode(collection);
        element.setCollectionTypeCode(typeCode);
        if (children.length > 0) {
            element.setChildren(new ChildElement());
            element.getChildren().getChildElement().addAll(List.of(children));
        }
        return element;
    }

    /**
     * Wraps the elements in a definition with the shared types, checks the types first and the
     * element configuration second, with both validators writing to one context, and returns that
     * context for inspection.
     */
    private static DomainImportValidationContext validate(ConfigurationValidator validator, String profile, DomainElement... elements) {
        DomainDefinition definition = new DomainDefinition();
        definition.setDomainTypes(new DomainTypes());
        definition.getDomainTypes().getDomainType().addAll(types());
        definition.setDomainElements(new DomainElements());
        definition.getDomainElements().getDomainElement().addAll(List.of(elements));
        DomainImportValidationContext ctx = DomainImportValidationContext.of(
                DomainImportContext.of(definition, new ImportConfiguration(false, profile)));
        DomainDefinitionValidator.getInstance().checkDefinition(definition.getDomainTypes().getDomainType(), ctx);
        validator.checkConfiguration(definition.getDomainTypes().getDomainType(), ctx);
        return ctx;
    }

    @Test
    void acceptsElementsPlacedAsTheDefinitionSaysAlsoBelowARecursiveCollection() {
        // P1 in plans holds S1 in subplans, which holds S2: three elements, two of them below the
        // recursive collection.
        DomainElement plan = element("P1", "plans", "plan",
                element("S1", "subplans", "plan", element("S2", "subplans", "plan")));
        DomainAttribute rate = new DomainAttribute();
        rate.setAttributeCode("rate");
        plan.setDomainAttributes(new DomainElement.DomainAttributes());
        plan.getDomainAttributes().getDomainAttribute().add(rate);
        Reference reference = new Reference();
        // The path uses the /collection[code]/ form and points at S1 inside P1.
        reference.setPath("/plans[P1]/subplans[S1]/");
        reference.setCollectionCode("subplans");
        plan.setReferences(new DomainElement.References());
        plan.getReferences().getReference().add(reference);

        DomainImportValidationContext ctx = validate(ConfigurationValidator.getInstance(), "P", plan);

        assertThat(ctx.getValidationMessages()).isEmpty();
        // Nested elements are counted too, so P1, S1 and S2 give 3.
        assertThat(ctx.getTotalElements()).isEqualTo(3);
    }

    @Test
    void reportsWrongCollectionsDuplicatesUnknownAttributesAndBadReferences() {
        // risks is not a collection of product, so X is reported.
        DomainElement unknownCollection = element("X", "risks", "risk");
        // Two elements share the code P1 in the same collection, which is reported as a duplicate.
        DomainElement duplicate1 = element("P1", "plans", "plan");
        DomainElement duplicate2 = element("P1", "plans", "plan");
        DomainAttribute unknown = new DomainAttribute();
        // premium is not an attribute of plan.
        unknown.setAttributeCode("premium");
        duplicate1.setDomainAttributes(new DomainElement.DomainAttributes());
        duplicate1.getDomainAttributes().getDomainAttribute().add(unknown);
        Reference reference = new Reference();
        // A path not in the bracketed form is expected to be reported at REFERENCE_LEVEL.
        reference.setPath("plans/P1");
        reference.setCollectionCode("subplans");
        duplicate2.setReferences(new DomainElement.References());
        duplicate2.getReferences().getReference().add(reference);

        DomainImportValidationContext ctx = validate(ConfigurationValidator.getInstance(), "P", unknownCollection, duplicate1, duplicate2);

        // Four errors: unknown collection, duplicate, unknown attribute and bad reference.
        assertThat(ctx.getValidationMessages()).hasSize(4).allMatch(ValidationMessage::isError);
        assertThat(ctx.getValidationMessages()).filteredOn(m -> m.getLevel().equals(DomainImportValidationContext.REFERENCE_LEVEL)).hasSize(1);
        // Elements are counted even when they are invalid.
        assertThat(ctx.getTotalElements()).isEqualTo(3);
    }

    @Test
    void warnsAboutElementsOfAnotherProfileButSnapshotsCheckVersionsInstead() {
        DomainElement regional = element("P1", "plans", "plan");
        // OTHER differs from the import profile P, and a region code is set.
        regional.setProfile("OTHER");
        regional.setRegionCode("R1");

        DomainImportValidationContext plain = validate(ConfigurationValidator.getInstance(), "P", regional);
        // The plain validator only warns, so the import has no critical errors.
        assertThat(plain.getValidationMessages()).singleElement().matches(ValidationMessage::isWarning);
        assertThat(plain.hasCriticalErrors()).isFalse();

        DomainImportValidationContext snapshot = validate(new SnapshotConfigurationValidator(), "P", regional);
        // The snapshot validator reports the same element as one error instead.
        assertThat(snapshot.getValidationMessages()).singleElement().matches(ValidationMessage::isError);
    }
}
