/*
 * Builds a profile's worth of elements, exports them as a snapshot zip, rewrites their codes and
 * imports the zip into another profile, then reads every element back through its own service. The
 * second test checks that a domain export filtered by tag keeps a tagged element's full ancestor
 * path in the zip entry names. Both tests sign in first, publish before exporting, and block on
 * each facade future with get(). The sign-in, publish, awaitHeads, export and retoken helpers, and
 * the parameters, functions and snapshotFacade fields, come from SnapshotJobSupport.
 */
package io.oblevik.jobs.snapshot;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.core.mp.service.flow.FlowManager;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.mp.service.test.TestRepository;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.SnapshotConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.ContainsTagsFilter;
import io.oblevik.core.snapshot.configuration.exp.item.ProfileFilter;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.export.SnapshotExportResult;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.runtime.flow.FlowPrefix;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * S1 + S2..S5: a snapshot holding a parameter, a function, a flow, a domain, a profile with a region
 * and version, tags and a test package is exported, then imported where none of its elements exist,
 * and each element is found again. The shared database cannot be emptied, so the import goes into
 * fresh codes: every code of the snapshot carries the token "snpa", replaced by "snpb" in the zip
 * (entry names and contents) before the import.
 */
class SnapshotRoundTripJobTest extends SnapshotJobSupport {

    /**
     * A flow with one argument "age" and one node "start" whose expression action writes age + 1
     * to "next"; the round-trip test later only checks that the imported flow body still contains
     * "age + 1".
     */
    static final String FLOW_BODY = """
            { "arguments" : [ { "name" : "age" } ],
              "nodes" : [ { "id" : "start",
                "actions" : [ { "type" : "EXPRESSION", "value" : "age + 1", "output" : "next" } ] } ] }""";

    @Autowired FlowManager flowManager;
    @Autowired RegionService regionService;
    @Autowired TagService tagService;
    @Autowired DomainTypeService domainTypeService;
    @Autowired DomainElementService domainElementService;
    @Autowired TestRepository testRepository;
    @Autowired MpService mpService;

    @Test
    void exportedSnapshotIsImportedAgainIntoFreshCodes() throws Exception {
        // Source profile; the import later targets the different code q, so nothing it creates can
        // collide with these elements.
        String p = "SNPAPROF";
        signIn("snp_roundtrip", p);
        buildProfileContent(p);
        publish();
        // the published heads reach the caches through the parameter and function watchers
        awaitHeads(List.of("snpaParam"), List.of("snpaFun", FlowPrefix.withPrefix("snpaFlow")));

        // The seven element kinds passed here are the same seven keys the import result must
        // contain below; the export's zip path goes straight into retoken, whose output is what
        // gets imported.
        Path zip = retoken(export(p, "snpa", SnapshotElement.PARAM, SnapshotElement.FUNCTION, SnapshotElement.FLOW,
                SnapshotElement.DOMAIN, SnapshotElement.PROFILE, SnapshotElement.TAG, SnapshotElement.TEST_PACKAGE),
                "snpa", "snpb");
        String q = "SNPBPROF";
        // the target profile does not exist yet: the snapshot's profile job creates it
        signIn("snp_roundtrip", null).setCurrentProfileCode(q);
        ImportConfiguration importConfiguration = ImportConfiguration.createDefaultImportConfiguration(zip);
        // With autocommit on, the status check below accepts PUBLISHED as well as OK.
        importConfiguration.setAutocommitEnabled(true);
        // importSnapshot returns a future; get() blocks until the import job ends and rethrows its
        // failure.
        SnapshotImportResult imported = snapshotFacade.importSnapshot(importConfiguration,
                SecurityContextHolder.getContext(), q, zip.toString()).get();

        // The whole result goes into the failure description, so a wrong status shows the per-job
        // details.
        assertThat(imported.getImportStatus()).as(imported.toString())
                .isIn(GeneralImportStatus.OK, GeneralImportStatus.PUBLISHED);
        assertThat(imported.getJobResults()).containsKeys(SnapshotElement.PARAM, SnapshotElement.FUNCTION,
                SnapshotElement.FLOW, SnapshotElement.DOMAIN, SnapshotElement.PROFILE, SnapshotElement.TAG,
                SnapshotElement.TEST_PACKAGE);

        // Same wait as after publishing, now on the rewritten codes, so the getAll reads below see
        // the imported heads.
        awaitHeads(List.of("snpbParam"), List.of("snpbFun", FlowPrefix.withPrefix("snpbFlow")));
        RegionDto region = regionService.getByCode("snpbReg", q);
        assertThat(region).isNotNull();
        assertThat(regionService.findExistingVersionBy(q, "snpbReg", "1")).isNotNull();

        // getAll streams every parameter; the one with the rewritten code must have been rebound
        // to profile q and to the rewritten region, version, tag and input level.
        ParameterDto param = parameters.getAll(true, true).filter(x -> x.getCode().equals("snpbParam")).findFirst().orElseThrow();
        assertThat(param.getProfileCode()).isEqualTo(q);
        assertThat(param.getRegionCode()).isEqualTo("snpbReg");
        assertThat(param.getRegionVersionNumber()).isEqualTo("1");
        assertThat(param.getCategoriesNames()).containsExactly("SNPBTAG");
        assertThat(param.getInputLevels()).extracting(l -> l.getCode()).containsExactly("snpbIn");
        // Exactly one matrix row, the single row added to the source parameter in
        // buildProfileContent.
        assertThat(mpService.count(param.getId(), new MatrixFilter())).isEqualTo(1);

        FunctionDto function = functions.getAll(true, true).filter(x -> x.getCode().equals("snpbFun")).findFirst().orElseThrow();
        assertThat(function.getImpl().getBody()).isEqualTo("return a + 1;");
        // Flows are stored as functions whose code carries the flow prefix, so the lookup applies
        // the same FlowPrefix.withPrefix as the creation.
        FunctionDto flow = functions.getAll(true, true)
                .filter(x -> x.getCode().equals(FlowPrefix.withPrefix("snpbFlow"))).findFirst().orElseThrow();
        assertThat(flow.getImpl().getBody()).contains("age + 1");

        assertThat(tagService.get("SNPBTAG")).isPresent();
        assertThat(testRepository.existsTestPackageWithName("snpbPack")).isTrue();
        assertThat(domainTypeService.getType(q, "snpbRoot")).isNotNull();
        assertThat(domainTypeService.getType(q, "snpbProduct")).isNotNull();
        // The element saved under the products collection must come back among the children listed
        // for profile q.
        assertThat(domainElementService.findAllChildren(q, null)).extracting(e -> e.getCode()).contains("snpbElem");
    }

    @Test
    void domainExportWithTagFilterKeepsATaggedElementDeepBelowUntaggedOnes() throws Exception {
        String p = "SNPTPROF";
        signIn("snp_tagfilter", p);
        TagDto tag = new TagDto();
        tag.setName("SNPTTAG");
        tag.setActive(true);
        tag = tagService.saveTagsIfNecessary(List.of(tag)).get(0);
        DomainTypeDto root = new DomainTypeDto("snptRoot");
        root.setName("snptRoot");
        root.setTypeNature(TypeNature.PRODUCT);
        root.setRootType(true);
        root = domainTypeService.saveHeader(root, p);
        DomainTypeDto node = new DomainTypeDto("snptNode");
        node.setName("snptNode");
        node.setTypeNature(TypeNature.PRODUCT);
        node = domainTypeService.saveHeader(node, p);
        DomainTypeCollectionDto nodes = new DomainTypeCollectionDto("snptNodes");
        nodes.setName("snptNodes");
        nodes.setTypeId(root.getId());
        nodes.setCollectionTypeId(node.getId());
        nodes.setMultiple(true);
        nodes.setVisible(true);
        nodes = domainTypeService.save(nodes);
        DomainTypeCollectionDto subs = new DomainTypeCollectionDto("snptSubs");
        subs.setName("snptSubs");
        subs.setTypeId(node.getId());
        subs.setCollectionTypeId(node.getId());
        subs.setMultiple(true);
        subs.setVisible(true);
        subs = domainTypeService.save(subs);
        // the chain snptA -> snptB -> snptC -> snptD, where only snptD carries the tag
        Integer parentId = null;
        // The first element goes into the root's nodes collection with no parent; every later one
        // goes into subs under the previous element: snptA (nodes, no parent), snptB (subs, parent
        // snptA), snptC (subs, parent snptB), snptD (subs, parent snptC, tagged).
        int collectionId = nodes.getId();
        for (String code : List.of("snptA", "snptB", "snptC", "snptD")) {
            DomainElementDto element = new DomainElementDto(code);
            element.setName(code);
            element.setCollectionId(collectionId);
            element.setParentId(parentId);
            if (code.equals("snptD")) {
                element.setTags(List.of(tag));
            }
            // The saved element's id becomes the parent of the next code; the collection switches
            // to subs only after the first pass.
            parentId = domainElementService.importCompleteElement(element, null, p).getId();
            collectionId = subs.getId();
        }
        publish();

        ElementConfiguration domain = new ElementConfiguration();
        domain.addSingleConfigurationItem(new ProfileFilter(Set.of(p)));
        // The profile filter and the tag filter are added as separate items of one domain
        // configuration.
        domain.addSingleConfigurationItem(new ContainsTagsFilter(Set.of(tag)));
        SnapshotConfiguration configuration = new SnapshotConfiguration().addConfiguration(SnapshotElement.DOMAIN, domain);
        // JobStopper.working() is passed as the stop control, and get() waits for the export job
        // to finish.
        SnapshotExportResult exported = snapshotFacade.exportSnapshot(configuration,
                SecurityContextHolder.getContext(), p, JobStopper.working()).get();
        assertThat(exported.isSuccessful()).as(exported.getMessage()).isTrue();

        // try-with-resources closes the zip file after the entry names are read.
        try (ZipFile zip = new ZipFile(exported.getSnapshotZipPath().toFile())) {
            // The expected fragment alternates collection code and element code from the top
            // collection down to the tagged element.
            assertThat(zip.stream().map(ZipEntry::getName))
                    .anyMatch(name -> name.contains("/snptNodes/snptA/snptSubs/snptB/snptSubs/snptC/snptSubs/snptD/"));
        }
    }

    /**
     * Creates the region and version, tag, parameter with one row, function, flow, domain types
     * with one element, and test package that the round-trip test exports; every code carries the
     * snpa token.
     */
    private void buildProfileContent(String p) {
        RegionDto region = new RegionDto("snpaReg");
        region.setProfileCode(p);
        region.setInitialVersion("1");
        regionService.save(region);
        // The version and region are read back after saving, so the parameter below refers to the
        // stored records.
        RegionVersionDto version = regionService.findExistingVersionBy(p, "snpaReg", "1");
        region = regionService.getByCode("snpaReg", p);

        TagDto tag = new TagDto();
        tag.setName("SNPATAG");
        tag.setActive(true);
        // saveTagsIfNecessary returns the saved tags in input order; the single stored tag is the
        // one attached to the parameter.
        tag = tagService.saveTagsIfNecessary(List.of(tag)).get(0);

        ParameterDto param = new ParameterDto();
        param.setCode("snpaParam");
        param.setLabel("snpa parameter");
        param.setProfileCode(p);
        param.setRegion(region);
        param.setRegionVersion(version);
        InputLevelDto in = new InputLevelDto();
        in.setCode("snpaIn");
        in.setType("string");
        in.setLabel("in");
        in.setProperty("client.age");
        param.addInputLevel(in);
        OutputLevelDto out = new OutputLevelDto();
        out.setCode("value");
        out.setType("string");
        out.setLabel("value");
        param.addOutputLevel(out);
        param.addCategory(tag);
        // createParameter returns the stored parameter; its id is needed to add matrix rows.
        int pid = parameterManager.createParameter(param, p).getId();
        // One row: input level "30", output level "adult".
        mpCrudService.addRows(pid, List.<String[]>of(new String[]{"30", "adult"}));

        createFunction("snpaFun", p, "return a + 1;");

        // Id 0 together with the prefixed code and type "flow"; FunctionFactory then builds the
        // FLOW implementation from FLOW_BODY under the same code.
        FunctionDto flow = new FunctionDto(0, FlowPrefix.withPrefix("snpaFlow"), "flow");
        flow.setImpl(io.oblevik.core.mp.dao.FunctionFactory.createFunction(
                io.oblevik.runtime.function.FunctionType.FLOW, flow.getCode(), FLOW_BODY));
        flow.setProfileCode(p);
        flowManager.createOrUpdateFlow(flow, p);

        DomainTypeDto root = new DomainTypeDto("snpaRoot");
        root.setName("snpaRoot");
        root.setTypeNature(TypeNature.PRODUCT);
        root.setRootType(true);
        root = domainTypeService.saveHeader(root, p);
        DomainTypeDto product = new DomainTypeDto("snpaProduct");
        product.setName("snpaProduct");
        product.setTypeNature(TypeNature.PRODUCT);
        product = domainTypeService.saveHeader(product, p);
        DomainTypeCollectionDto collection = new DomainTypeCollectionDto("snpaProducts");
        collection.setName("snpaProducts");
        collection.setTypeId(root.getId());
        collection.setCollectionTypeId(product.getId());
        collection.setMultiple(true);
        collection.setVisible(true);
        collection = domainTypeService.save(collection);
        DomainElementDto element = new DomainElementDto("snpaElem");
        element.setName("snpaElem");
        element.setCollectionId(collection.getId());
        // The element gets a collection but no parent, and is saved in profile p.
        domainElementService.save(element, p);

        TestCase testCase = new TestCase();
        testCase.setName("snpaCase");
        testCase.addSandboxArgument("age", "30");
        // The test package holds one case with the sandbox argument age = 30, and is saved without
        // any profile argument.
        testRepository.saveTestPackage("snpaPack", List.of(testCase));
    }

}
