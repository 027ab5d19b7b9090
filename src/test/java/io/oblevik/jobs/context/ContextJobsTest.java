/*
 * Exercises the context-type service against the running application: each test signs in under its
 * own profile, builds types and attributes through the two local helpers, and then checks how the
 * service and the inspector answer path, type and suggestion questions for that profile. The C1
 * tests cover definition, lookup, refusal of duplicates, moving the root and deletion. The C2
 * tests attach a suggested-values provider to an attribute, either a fixed list or the distinct
 * values of a parameter level. The C3 test imports a whole definition twice and checks that the
 * second import reshapes what the first created.
 */
package io.oblevik.jobs.context;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import io.oblevik.core.mp.context.ContextInspector;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.core.mp.service.sxtd.importer.SandboxImporter;
import io.oblevik.runtime.model.def.AttributeDef;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** C1–C3: the context model, suggested values and importing a context definition. */
class ContextJobsTest extends JobTestSupport {

    @Autowired
    ContextTypesDefinitionService contextService;
    @Autowired
    ContextInspector contextInspector;
    @Autowired
    SandboxImporter sandboxImporter;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    MpCrudService2 crudService;

    /**
     * Creates a type in the given profile and returns its id for later attribute and lookup calls;
     * root marks it as the context model, the type whose attributes form the top of every path.
     */
    private int type(String profile, String name, boolean root) {
        ContextTypeDto dto = new ContextTypeDto();
        dto.setName(name);
        dto.setContextModel(root);
        return contextService.defineType(profile, dto);
    }

    /**
     * Adds an attribute to the type with id typeId and returns the new attribute id, which the C2
     * tests hand to suggested-value configurations; the profile comes last here but first in type.
     */
    private int attribute(String profile, int typeId, String name, ContextDataTypeDto dataType, boolean multi) {
        ContextAttributeDto dto = new ContextAttributeDto();
        dto.setName(name);
        dto.setContainingTypeId(typeId);
        dto.setDataType(dataType);
        dto.setMultivalue(multi);
        return contextService.defineAttribute(dto, profile);
    }

    @Test
    void c1_definesContextModelAndAnswersPathQuestions() {
        signIn("dom-c1", "DOM_C1");
        // One root and one plain type; the root's multivalued policies attribute names c1Policy by
        // name and id, which makes policies a collection of c1Policy.
        int root = type("DOM_C1", "c1Root", true);
        int policy = type("DOM_C1", "c1Policy", false);
        attribute("DOM_C1", root, "policies", new ContextDataTypeDto("c1Policy", policy), true);
        attribute("DOM_C1", policy, "premium", new ContextDataTypeDto("number"), false);

        assertThat(contextService.getAllTypes("DOM_C1")).extracting(ContextTypeDto::getName).containsExactlyInAnyOrder("c1Root", "c1Policy");
        assertThat(contextService.getContextModelForDefinition("DOM_C1").getName()).isEqualTo("c1Root");
        // Built-in data types come back qualified with SMART_PARAM: and types defined in the
        // profile with SANDBOX:, so every defined type, root or not, is offered as an attribute
        // type.
        assertThat(contextService.getAvailableDataTypes("DOM_C1")).extracting(ContextDataTypeDto::getQualifiedName)
                .contains("SMART_PARAM:number", "SANDBOX:c1Policy", "SANDBOX:c1Root");
        // The lookup ignores case, so C1POLICY finds c1Policy.
        assertThat(contextService.getTypeByNameCaseInsensitive("C1POLICY", "DOM_C1").getId()).isEqualTo(policy);
        // a collection is listed, not walked into
        assertThat(contextService.getFullPathForAllAttributes("DOM_C1")).containsExactly("policies");
        assertThat(contextInspector.isCollection("policies", "DOM_C1")).isTrue();
        assertThat(contextInspector.isSubPath("policies", "DOM_C1")).isTrue();
        // A path may still step into the collection's element type: policies.premium resolves to
        // premium and is itself no collection.
        assertThat(contextInspector.isCollection("policies.premium", "DOM_C1")).isFalse();
        assertThat(contextService.getType("policies.premium", "DOM_C1")).isEqualTo("number");
        // $size after a collection path is typed integer, although no attribute of that name was
        // defined.
        assertThat(contextService.getType("policies.$size", "DOM_C1")).isEqualTo("integer");
        assertThat(contextService.getFormProperty("policies.premium", "DOM_C1").getDataType()).isEqualTo("number");
    }

    @Test
    void c1_refusesDuplicatesAndRemovalOfUsedType() {
        signIn("dom-c1r", "DOM_C1R");
        int root = type("DOM_C1R", "c1rRoot", true);
        int car = type("DOM_C1R", "c1rCar", false);
        // The car attribute makes c1rRoot reference c1rCar, and that reference is what blocks the
        // plain delete below.
        attribute("DOM_C1R", root, "car", new ContextDataTypeDto("c1rCar", car), false);

        // A second type, or a second attribute on the same type, with a name already in use is
        // refused with an exception whose message says so.
        assertThatThrownBy(() -> type("DOM_C1R", "c1rCar", false)).hasMessageContaining("already exists");
        assertThatThrownBy(() -> attribute("DOM_C1R", root, "car", new ContextDataTypeDto("string"), false))
                .hasMessageContaining("already exists");
        // deleteType refuses a type that is still referenced and names the referencing attribute
        // as type.attribute, here c1rRoot.car.
        assertThatThrownBy(() -> contextService.deleteType(car, "DOM_C1R")).hasMessageContaining("c1rRoot.car");
        assertThat(contextInspector.isSubPath("car", "DOM_C1R")).isTrue();

        // Setting the flag on c1rCar through changeType moves the root: c1rRoot loses it, leaving
        // one context model for the profile.
        ContextTypeDto carAsRoot = contextService.getTypeById(car);
        carAsRoot.setContextModel(true);
        contextService.changeType(carAsRoot, "DOM_C1R");
        assertThat(contextService.getContextModelForDefinition("DOM_C1R").getName()).isEqualTo("c1rCar");
        assertThat(contextService.getTypeById(root).isContextModel()).isFalse();

        // deleteTypeFull succeeds where deleteType failed and also removes the attributes that
        // referenced the type, so c1rRoot keeps none and car stops being a path.
        contextService.deleteTypeFull(car, "DOM_C1R");
        assertThat(contextService.getAllTypes("DOM_C1R")).extracting(ContextTypeDto::getName).containsExactly("c1rRoot");
        assertThat(contextService.getAllAttributes(root)).isEmpty();
        assertThat(contextInspector.isSubPath("car", "DOM_C1R")).isFalse();
    }

    @Test
    void c2_suggestsFixedListAndDropsItWithoutProvider() {
        signIn("dom-c2", "DOM_C2");
        int root = type("DOM_C2", "c2Root", true);
        int colour = attribute("DOM_C2", root, "colour", new ContextDataTypeDto("string"), false);
        // Both providers used below must be registered; the first takes a fixed list, the second
        // reads a parameter.
        assertThat(contextService.getAvailableSuggestedValuesProvidersNames())
                .contains("enumSuggestedValuesProvider", "mpEnumSuggestedValuesProvider");

        SuggestedValueConfigurationDto conf = new SuggestedValueConfigurationDto(colour);
        conf.setValueProviderName("enumSuggestedValuesProvider");
        // The values setting is split on commas, but a double-quoted item keeps its inner comma,
        // so this string yields three values, the last being dark, blue.
        conf.setValueProviderSettings(Map.of("values", "red,green,\"dark, blue\""));
        contextService.changeAttributeSuggestedValuesConfiguration(conf);
        assertThat(contextService.getFormProperty("colour", "DOM_C2").getSuggestedValues())
                .containsExactly("red", "green", "dark, blue");

        // A configuration without a provider name deletes the attribute's configuration rather
        // than storing an empty one, so the lookup gives null and the form offers no values.
        contextService.changeAttributeSuggestedValuesConfiguration(new SuggestedValueConfigurationDto(colour));
        assertThat(contextService.getAttributeSuggestedValueConfigurationById(colour)).isNull();
        assertThat(contextService.getFormProperty("colour", "DOM_C2").getSuggestedValues()).isNullOrEmpty();
    }

    @Test
    void c2_suggestsDistinctValuesOfParameterLevel() {
        signIn("dom-c2p", "DOM_C2P");
        // One string input level called make, bound to the context property make, and one number
        // output level.
        ParameterDto p = new ParameterDto();
        p.setCode("dom.c2p.param");
        p.setLabel("dom.c2p.param");
        p.addInputLevel(new InputLevelDto.Builder(0, "make", "make", "string", null).withProperty("make").build());
        p.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "number", null).build());
        int pid = parameterManager.createParameter(p, "DOM_C2P").getId();
        // Each row lists the input value then the output value; audi appears twice.
        crudService.addRows(pid, List.of(new String[] {"audi", "1"}, new String[] {"bmw", "2"}, new String[] {"audi", "3"}));
        int root = type("DOM_C2P", "c2pRoot", true);
        int make = attribute("DOM_C2P", root, "make", new ContextDataTypeDto("string"), false);

        SuggestedValueConfigurationDto conf = new SuggestedValueConfigurationDto(make);
        conf.setValueProviderName("mpEnumSuggestedValuesProvider");
        // The provider reads the level make of the parameter with code dom.c2p.param and drops
        // duplicates, so the three rows give audi and bmw.
        conf.setValueProviderSettings(Map.of("param.code", "dom.c2p.param", "param.level", "make"));
        contextService.changeAttributeSuggestedValuesConfiguration(conf);

        assertThat(contextService.getFormProperty("make", "DOM_C2P").getSuggestedValues()).containsExactlyInAnyOrder("audi", "bmw");
    }

    @Test
    void c3_importsContextDefinitionAndAppliesDifferences() {
        signIn("dom-c3", "DOM_C3");
        // The third TupleDef argument is true only for c3Root; driver points to the c3Driver type,
        // which holds an integer age.
        BundleDef def = new BundleDef()
                .addTuple(new TupleDef("c3Root", "root", true, null)
                        .addAttribute(AttributeDef.builder().name("driver").type("c3Driver").build())
                        .addAttribute(AttributeDef.builder().name("channel").type("string").build()))
                .addTuple(new TupleDef("c3Driver", "driver", false, null)
                        .addAttribute(AttributeDef.builder().name("age").type("integer").build()));
        // prepare works out the changes for the profile and save applies them; after the first
        // import driver.age resolves through both types.
        sandboxImporter.save(sandboxImporter.prepare(def, "DOM_C3"));

        assertThat(contextService.getAllTypes("DOM_C3")).extracting(ContextTypeDto::getName).containsExactlyInAnyOrder("c3Root", "c3Driver");
        assertThat(contextService.getType("driver.age", "DOM_C3")).isEqualTo("integer");

        // This definition leaves out c3Driver and the driver attribute, turns channel into an
        // integer collection, adds premium and changes the description.
        BundleDef changed = new BundleDef()
                .addTuple(new TupleDef("c3Root", "the root", true, null)
                        .addAttribute(AttributeDef.builder().name("channel").type("integer").collection(true).build())
                        .addAttribute(AttributeDef.builder().name("premium").type("number").build()));
        sandboxImporter.save(sandboxImporter.prepare(changed, "DOM_C3"));

        // Types and attributes missing from the new definition are removed and the rest updated in
        // place, so c3Root is found by name again and lists channel then premium.
        assertThat(contextService.getAllTypes("DOM_C3")).extracting(ContextTypeDto::getName).containsExactly("c3Root");
        int rootId = contextService.getTypeByName("c3Root", "DOM_C3").getId();
        assertThat(contextService.getAllAttributes(rootId)).extracting(ContextAttributeDto::getName).containsExactly("channel", "premium");
        assertThat(contextService.getTypeById(rootId).getDescription()).isEqualTo("the root");
        assertThat(contextService.getType("channel", "DOM_C3")).isEqualTo("integer");
        assertThat(contextService.isCollection("channel", "DOM_C3")).isTrue();
    }
}
