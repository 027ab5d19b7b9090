/*
 * Builds ContextTypesDefinitionServiceImpl on a mocked SandboxTypeDao and passes null for the
 * other collaborators, so only lookups served by the type DAO are exercised. Definition "P" has
 * the context-root type Client, with simple attributes name and birth, a collection of Address and
 * a single Address, and Address has city. The tests resolve dotted paths from that root to type
 * names, check collection and sub-path flags, build form properties, match simple type names, and
 * assemble a BundleDef and the list of full paths.
 */
package io.oblevik.core.mp.service.sxtd;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.oblevik.core.dao.sandbox.model.SandboxTypeDao;
import io.oblevik.core.mp.context.definition.SandboxAttribute;
import io.oblevik.core.mp.context.definition.SandboxAttributeDataType;
import io.oblevik.core.mp.context.definition.SandboxType;
import io.oblevik.core.mp.context.definition.TypeDefinitionSource;
import io.oblevik.core.mp.context.form.FormProperty;
import io.oblevik.runtime.model.def.BundleDef;

import java.util.List;

import org.junit.jupiter.api.Test;

class ContextTypesDefinitionServiceImplTest {

    private final SandboxTypeDao typeDao = mock(SandboxTypeDao.class);
    /**
     * The six null arguments are collaborators that the methods tested here do not reach.
     */
    private final ContextTypesDefinitionServiceImpl service =
            new ContextTypesDefinitionServiceImpl(typeDao, null, null, null, null, null, null);

    /**
     * The stubs are set in the constructor, and JUnit 5 creates a new instance for each test
     * method by default, so every test starts from fresh mocks.
     */
    ContextTypesDefinitionServiceImplTest() {
        SandboxType address = new SandboxType("Address", "an address");
        address.addAttribute(new SandboxAttribute("city", simple("string")));
        SandboxType client = new SandboxType("Client", "the context root");
        client.setContextModel(true);
        client.addAttribute(new SandboxAttribute("name", simple("string")));
        client.addAttribute(new SandboxAttribute("birth", simple("date")));
        // The third argument true marks addresses as a collection; mainAddress has the same entity
        // type but is a single value.
        client.addAttribute(new SandboxAttribute("addresses", entity(address), true));
        client.addAttribute(new SandboxAttribute("mainAddress", entity(address)));
        // Only "P" is stubbed, so for any other definition name Mockito returns its defaults (null
        // and an empty list), which is why the lookup for "OTHER" yields null.
        when(typeDao.findContextModelTypeByDefinitionName("P")).thenReturn(client);
        when(typeDao.findAllByDefinitionName("P")).thenReturn(List.of(address, client));
    }

    /**
     * A simple type is named by a SMART_PARAM type name, while entity() points the attribute at
     * another SandboxType.
     */
    private static SandboxAttributeDataType simple(String name) {
        SandboxAttributeDataType type = new SandboxAttributeDataType();
        type.setTypeDefinedBy(TypeDefinitionSource.SMART_PARAM);
        type.setSmartParamTypeName(name);
        return type;
    }

    private static SandboxAttributeDataType entity(SandboxType sandboxType) {
        SandboxAttributeDataType type = new SandboxAttributeDataType();
        type.setTypeDefinedBy(TypeDefinitionSource.SANDBOX_DEFINITION);
        type.setSandboxType(sandboxType);
        return type;
    }

    @Test
    void typesOfDottedPathsFromTheContextRoot() {
        assertThat(service.getType("name", "P")).isEqualTo("string");
        // A collection of entities reports the name of the entity type, not a collection marker.
        assertThat(service.getType("addresses", "P")).isEqualTo("Address");
        assertThat(service.getType("addresses.city", "P")).isEqualTo("string");
        assertThat(service.getType("mainAddress.city", "P")).isEqualTo("string");
        // $size is a valid step only after a collection, where it has type integer; after the
        // single mainAddress the same step gives null.
        assertThat(service.getType("addresses.$size", "P")).isEqualTo("integer");
        assertThat(service.getType("mainAddress.$size", "P")).isNull();
        // A path cannot go below a simple attribute, so name.first resolves to null, just as an
        // unknown name does.
        assertThat(service.getType("name.first", "P")).isNull();
        assertThat(service.getType("unknown", "P")).isNull();
        assertThat(service.getType("name", "OTHER")).isNull();
    }

    @Test
    void collectionsAndSubPaths() {
        assertThat(service.isCollection("addresses", "P")).isTrue();
        assertThat(service.isCollection("mainAddress", "P")).isFalse();
        assertThat(service.isCollection("name", "P")).isFalse();
        assertThat(service.isSubPath("addresses", "P")).isTrue();
        // An entity attribute counts as a sub-path whether or not it is a collection; a simple
        // leaf and an unknown name do not.
        assertThat(service.isSubPath("mainAddress", "P")).isTrue();
        assertThat(service.isSubPath("mainAddress.city", "P")).isFalse();
        assertThat(service.isSubPath("missing", "P")).isFalse();
    }

    @Test
    void formPropertyCarriesTypeMultivalueAndDefault() {
        // The third argument is the default and becomes the property's value; the data type and
        // the multivalue flag come from the addresses attribute.
        FormProperty property = service.getFormPropertyOrDefault("addresses", "P", "x");
        assertThat(property.getDataType()).isEqualTo("Address");
        assertThat(property.isMultivalue()).isTrue();
        assertThat(property.getValue()).isEqualTo("x");
        assertThat(property.getSuggestedValues()).isEmpty();
        assertThat(service.getFormProperty("missing", "P")).isNull();
    }

    @Test
    void simpleTypeNamesAndBundle() {
        // The types were declared as "string", so the name match ignores case; "money" is not a
        // known simple type, and null gives false.
        assertThat(service.existsSmartParamTypeWithName("String")).isTrue();
        assertThat(service.existsSmartParamTypeWithName("money")).isFalse();
        assertThat(service.existsSmartParamTypeWithName(null)).isFalse();

        BundleDef bundle = service.getBundleDef("P");
        assertThat(bundle.getRootTuple().getName()).isEqualTo("Client");
        // The attributes are expected in alphabetical order, not in the order they were added, and
        // each one carries its collection flag.
        assertThat(bundle.getTupleDef("Client", true).getAttributes())
                .extracting(a -> a.getName() + ":" + a.getType() + (a.isCollection() ? "[]" : ""))
                .containsExactly("addresses:Address[]", "birth:date", "mainAddress:Address", "name:string");
        // The full paths expand entity attributes down to their leaves, as in mainAddress.city;
        // contains is used, so other paths may also appear.
        assertThat(service.getFullPathForAllAttributes("P")).contains("addresses", "birth", "mainAddress.city", "name");
    }
}
