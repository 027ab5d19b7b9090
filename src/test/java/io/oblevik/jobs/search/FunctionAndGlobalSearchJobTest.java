/*
 * Integration tests for finding functions and flows, and for global search of a phrase. The
 * helpers create Rhino functions and flow functions through FunctionManager in a test-specific
 * profile. The search tests query FunctionSearchService, MpService and ParameterizationProvider
 * with FunctionFilter. The global search tests run GlobalSearcher asynchronously with a listener,
 * wait on the returned future and resolve the collected entries through GlobalSearchEntryResolver.
 * Each test uses its own profile, so counts and exact lists see only that test's elements.
 */
package io.oblevik.jobs.search;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;
import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeActions;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeValueDto;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.core.mp.api.dto.flow.FlowFunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.service.perspective.ParameterizationProvider;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.api.dto.search.global.GlobalSearchEntryDto;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.dao.filter.FunctionFilter;
import io.oblevik.core.mp.search.global.GlobalSearchListener;
import io.oblevik.core.mp.search.global.GlobalSearcher;
import io.oblevik.core.mp.search.global.configuration.FullGlobalSearchConfigurationFactory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.globalsearch.GlobalSearchEntryResolver;
import io.oblevik.core.mp.service.search.FunctionSearchService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.function.FunctionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Se2 (find functions and flows) and Se3 (global search for usages).
 */
class FunctionAndGlobalSearchJobTest extends JobTestSupport {

    @Autowired
    FunctionManager functionManager;
    @Autowired
    FunctionSearchService functionSearchService;
    @Autowired
    MpService mpService;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    MpCrudService2 crudService;
    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    GlobalSearcher globalSearcher;
    @Autowired
    GlobalSearchEntryResolver entryResolver;
    @Autowired
    ParameterizationProvider parameterizationProvider;
    @Autowired
    DomainTypeService typeService;
    @Autowired
    DomainElementService elementService;
    @Autowired
    MppFacade mppFacade;

    /**
     * Creates a Rhino function with the given body and returns the id from createOrUpdateFunction.
     */
    int function(String code, String body, String profile) {
        FunctionDto f = new FunctionDto(0, code, FunctionType.RHINO.code());
        RhinoFunctionDto impl = new RhinoFunctionDto(code);
        impl.setBody(body);
        f.setImpl(impl);
        f.setProfileCode(profile);
        return functionManager.createOrUpdateFunction(f, profile);
    }

    /**
     * Creates a flow whose code and name carry the "flow:" prefix. Its JSON body has argument x
     * and one node whose EXPRESSION action writes x * 2 to the given output, which is also the
     * flow's only output. Splicing the output name in places a chosen phrase inside the flow body.
     */
    int flow(String code, String output, String profile) {
        FunctionDto f = new FunctionDto(0, "flow:" + code, "flow");
        FlowFunctionDto impl = new FlowFunctionDto("flow:" + code);
        impl.setBody("{ \"arguments\" : [ { \"name\" : \"x\" } ], \"nodes\" : [ { \"id\" : \"a\", \"actions\" : "
                + "[ { \"type\" : \"EXPRESSION\", \"value\" : \"x * 2\", \"output\" : \"" + output + "\" } ] } ], "
                + "\"outputs\" : [ \"" + output + "\" ] }");
        f.setImpl(impl);
        f.setProfileCode(profile);
        return functionManager.createOrUpdateFunction(f, profile);
    }

    static List<String> names(List<FunctionDto> functions) {
        // Keeps list order, so containsExactly also checks the order of results.
        return functions.stream().map(FunctionDto::getName).toList();
    }

    @Test
    void findsFunctionsAndFlowsByNameBodyAndType() {
        signIn("se2", "SEP2");
        function("se2_calc_b", "return 'premium';", "SEP2");
        function("se2_calc_a", "return 'discount';", "SEP2");
        function("se2_other", "return 1;", "SEP2");
        flow("se2_flow", "doubled", "SEP2");

        PageRequest page = PageRequest.of(0, 10);
        // se2_calc_b was created first yet comes back second, so results are not in creation
        // order.
        assertThat(names(functionSearchService.find(new FunctionFilter("se2_calc"), page, "SEP2")))
                .containsExactly("se2_calc_a", "se2_calc_b");
        // The "rhino" type counts the three functions and leaves out the flow.
        assertThat(functionSearchService.count(new FunctionFilter("se2_").withType("rhino"), "SEP2")).isEqualTo(3);
        // Only se2_calc_b's body contains "premium".
        assertThat(names(mpService.findFunctions(new FunctionFilter("se2_").withBodyFragments("premium"), page, "SEP2")))
                .containsExactly("se2_calc_b");
        // The name filter "se2_" also matches "flow:se2_flow", so it matches inside a name, not
        // only at its start.
        assertThat(names(mpService.findFlows(new FunctionFilter("se2_").withType("flow"), page, "SEP2")))
                .containsExactly("flow:se2_flow");
        assertThat(mpService.findFlows(new FunctionFilter(MpElementType.FLOW), page, "SEP2"))
                .extracting(FunctionDto::getMpElementType).containsOnly(MpElementType.FLOW);
        assertThat(mpService.countFlows(new FunctionFilter("se2_"), "SEP2")).isEqualTo(1);
        // Function listings leave flows out, while the flow listings above include them.
        assertThat(names(mpService.findFunctions(new FunctionFilter("se2_"), page, "SEP2"))).doesNotContain("flow:se2_flow");
        assertThat(names(parameterizationProvider.getFlows("SEP2"))).containsExactly("flow:se2_flow");
        assertThat(names(parameterizationProvider.getFunctions("SEP2"))).contains("se2_calc_a").doesNotContain("flow:se2_flow");
        // The same filter under another profile finds nothing.
        assertThat(functionSearchService.count(new FunctionFilter("se2_"), "OTHER_SEP2")).isZero();
    }

    @Test
    void globalSearchFindsPhraseInFunctionBodyMatrixAndLevelSource() throws Exception {
        signIn("se3", "SEP3");
        function("se3_fun", "return 'se3mark';", "SEP3");
        flow("se3_flow", "se3mark_out", "SEP3");
        ParameterDto definition = ParameterSearchJobTest.definition("se3_par");
        // Puts the phrase into the source of the first input level, so the parameter is found
        // through its definition as well as its matrix.
        definition.getInputLevels().get(0).setSource("se3mark_src");
        ParameterDto parameter = parameterManager.createParameter(definition, "SEP3");
        // Only the k1 row carries the phrase, in its second cell, so the matrix hit reports one
        // match.
        crudService.addRows(parameter.getId(), List.<String[]>of(new String[]{"k1", "se3mark"}, new String[]{"k2", "none"}));

        List<GlobalSearchEntryDto> resolved = globalSearch("se3mark", "SEP3");

        // The parameter appears twice, once for the level source and once for the matrix cell,
        // beside the function and flow bodies.
        assertThat(resolved).extracting(GlobalSearchEntryDto::getCategory, GlobalSearchEntryDto::getElement, e -> e.getName().getName())
                .containsExactlyInAnyOrder(tuple(GlobalSearchCategory.FUNCTION, GlobalSearchElement.FUNCTION_BODY, "se3_fun"),
                        tuple(GlobalSearchCategory.FLOW, GlobalSearchElement.FLOW_BODY, "se3_flow"),
                        tuple(GlobalSearchCategory.PARAMETER, GlobalSearchElement.PARAMETER_LEVEL_SOURCE, "se3_par"),
                        tuple(GlobalSearchCategory.PARAMETER_MATRIX, GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE, "se3_par"));
        // the phrase is in the second level of the row, not the first
        assertThat(resolved).filteredOn(e -> e.getCategory() == GlobalSearchCategory.PARAMETER_MATRIX)
                .extracting(GlobalSearchEntryDto::getValue, GlobalSearchEntryDto::getMatchesCount)
                .containsExactly(tuple("se3mark", 1));
    }

    /** Runs the full global search for the phrase and resolves what the listener received. */
    List<GlobalSearchEntryDto> globalSearch(String phrase, String profile) throws Exception {
        // Synchronized lists, since the listener may be called from threads other than the test
        // thread.
        List<GlobalSearchEntry> found = Collections.synchronizedList(new ArrayList<>());
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        // Errors and category limits are both recorded as errors, so the assertion below fails
        // when any category fails or is cut short.
        GlobalSearchListener listener = new GlobalSearchListener() {
            public void entryFound(GlobalSearchEntry entry) { found.add(entry); }
            public void categorySearchEnded(int id, GlobalSearchCategory category, int entriesFound) { }
            public void globalSearchEnded(int id) { }
            public void globalSearchError(String message) { errors.add(message); }
            public void categorySearchError(int id, GlobalSearchCategory category, String message) { errors.add(category + ": " + message); }
            public void categorySearchReachedLimit(int id, GlobalSearchCategory category, int limit) { errors.add("limit " + category); }
        };
        // get blocks until the search completes and throws if it takes longer than 60 seconds.
        globalSearcher.search(7, FullGlobalSearchConfigurationFactory.buildFullConfig(Set.of(phrase), true,
                workSessionService.getWorkSession(false)), listener, profile).get(60, TimeUnit.SECONDS);
        assertThat(errors).isEmpty();
        // Entries that the resolver maps to null are dropped from the result.
        return found.stream().map(e -> entryResolver.resolveEntry(e, phrase)).filter(Objects::nonNull).toList();
    }

    @Test
    void globalSearchFindsPhraseInPublishedDomainAttribute() throws Exception {
        signIn("se3d", "SEP3D");
        DomainTypeDto root = domainType("SE3D_ROOT", true);
        DomainTypeDto product = domainType("SE3D_PRODUCT", false);
        DomainTypeAttributeDto attribute = new DomainTypeAttributeDto("note");
        attribute.setName("note");
        attribute.setTypeId(product.getId());
        // The phrase sits in the literal default value of the product type's note attribute.
        attribute.setDefaultValue(new DomainTypeValueDto(DomainObjectTypeAttributeValueType.LITERAL, "se3dmark here"));
        typeService.save(attribute, DomainTypeAttributeActions.NO_CHANGES, null, null);
        DomainTypeCollectionDto collection = new DomainTypeCollectionDto("items");
        collection.setName("items");
        collection.setTypeId(root.getId());
        collection.setCollectionTypeId(product.getId());
        collection.setMultiple(true);
        collection = typeService.save(collection);
        // The element goes into the multiple items collection of the root type, is imported into
        // the work session, and is then published, so the search finds the attribute value on the
        // published element.
        DomainElementDto element = new DomainElementDto("item1");
        element.setName("item1");
        element.setCollectionId(collection.getId());
        element.setProfileCode("SEP3D");
        elementService.importCompleteElement(element, null, "SEP3D");
        mppFacade.publishWorkSession("SEP3D", workSessionService.getWorkSessionId(), null);

        assertThat(globalSearch("se3dmark", "SEP3D"))
                .extracting(GlobalSearchEntryDto::getCategory, GlobalSearchEntryDto::getElement, GlobalSearchEntryDto::getValue)
                .containsExactly(tuple(GlobalSearchCategory.DOMAIN, GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE, "se3dmark here"));
    }

    DomainTypeDto domainType(String code, boolean root) {
        DomainTypeDto dto = new DomainTypeDto(code);
        dto.setName(code);
        dto.setTypeNature(TypeNature.PRODUCT);
        dto.setRootType(root);
        // The header is always saved under SEP3D, the profile of the only test that calls this
        // helper.
        return typeService.saveHeader(dto, "SEP3D");
    }
}
