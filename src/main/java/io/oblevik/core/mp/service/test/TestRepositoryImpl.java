/*
 * Stores test cases and test packages as bundles whose content is a TestCase serialized by
 * ObjectReaderWriter, and turns them back into TestCase objects on read. Reading deserializes the
 * content and, when a matching domain attribute is found for the profile, replaces each element
 * whose id starts with "attr" with a fresh attribute element that keeps the stored expected value.
 * Saving a single test case uses its name as the key, so an existing bundle with that name is
 * overwritten in place. Saving a package deletes the package's previous bundles and rebuilds them
 * from the given list.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.dao.test.TestCaseBundleRepository;
import io.oblevik.core.dao.test.TestCasePackageRepository;
import io.oblevik.core.domain.mp.test.TestCaseBundle;
import io.oblevik.core.domain.mp.test.TestCasePackage;
import io.oblevik.core.mp.api.dto.test.TestCasePackageDescriptor;
import io.oblevik.core.mp.api.dto.test.TestDescriptor;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.util.ObjectReaderWriter;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.mp.test.TestElement;
import io.oblevik.core.mp.test.TestElementType;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TestRepositoryImpl implements TestRepository {

    private final TestCaseBundleRepository testCaseRepository;

    private final TestCasePackageRepository testCasePackageRepository;

    private final ObjectReaderWriter readerWriter;

    private final DomainCacheService dcService;

    @Override
    @Transactional(readOnly = true)
    public TestCase getTestCaseById(final Integer id, final String currentProfileCode) {
        // An unknown id raises IllegalStateException instead of returning null, so callers always
        // get a deserialized test case.
        final TestCaseBundle bundle = testCaseRepository.findById(id).orElseThrow(() -> new IllegalStateException("Missing test case for id: " + id));

        return readTestCase(bundle, currentProfileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public TestCaseBundle getTestCaseBundleById(final Integer id) {
        return testCaseRepository.findById(id)
                .orElseThrow(() -> new IllegalStateException("Missing test case for id: " + id));
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCase> getTestCasesByNameIn(final Set<String> names, final String currentProfileCode) {
        // Names with no stored bundle are simply absent from the result, so the returned list can
        // be shorter than the input set.
        final List<TestCaseBundle> bundles = testCaseRepository.findByNameIn(names);

        return bundles
                .stream()
                .map(bundle -> readTestCase(bundle, currentProfileCode))
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestDescriptor> getAvailableTestCases() {
        return testCaseRepository.findAvailable();
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsTestCaseWithName(String name) {
        return testCaseRepository.countByName(name) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCaseBundle> getAllTestCasesRaw() {
        return testCaseRepository.findAllWithoutPackage();
    }

    @Override
    @Transactional
    public void saveTestCase(final TestCase test) {
        final String name = test.getName();
        // The name is the lookup key here, not the id, so saving a test with an existing name
        // overwrites that bundle.
        final List<TestCaseBundle> testCases = testCaseRepository.findByNameIn(Set.of(name));

        // Two or more bundles sharing the name make the target ambiguous, so the save is refused
        // instead of picking one.
        if (testCases.size() > 1) {
            throw new MoreThanOneTestCaseWithNameException(name);
        }

        // An empty result creates a new bundle; a single match reuses that entity, so the
        // repository save below updates it instead of inserting a duplicate.
        final TestCaseBundle bundle = testCases.isEmpty() ? new TestCaseBundle() : testCases.get(0);

        // The whole test case, including all its elements, is serialized into the bundle content,
        // replacing any previous content.
        writeTestDefinition(test, bundle);

        bundle.setName(name);
        // Records the current login user as the last modifier on every save, including updates.
        bundle.modified(LoginHelper.getCurrentUserName());

        testCaseRepository.save(bundle);
    }

    @Override
    @Transactional
    public void removeTestCase(final Integer id) {
        testCaseRepository.deleteById(id);
    }

    @Override
    @Transactional
    public void deleteAllTestCases() {
        testCaseRepository.deleteAll();
    }

    @Override
    @Transactional
    public void deleteAllTestPackages() {
        testCasePackageRepository.deleteAll();
    }

    @Override
    @Transactional
    public void deleteTestCaseBundlesByNameIn(final Set<String> names) {
        // Matching names are resolved to entities first and deleted together; names with no match
        // delete nothing.
        testCaseRepository.deleteAll(testCaseRepository.findByNameIn(names));
    }

    @Override
    @Transactional
    public void deleteTestCasePackagesByNameIn(final Set<String> names) {
        testCasePackageRepository.deleteAll(testCasePackageRepository.findByNameIn(names));
    }

    /**
     * Deserializes the stored content, then gathers attribute replacements keyed by the running
     * counter i and writes them into the element list once the loop has finished.
     */
    private TestCase readTestCase(final TestCaseBundle tcx, final String currentProfileCode) {
        final String content = tcx.getContent();

        final TestCase testCase = readerWriter.read(TestCase.class, content);

        final Map<Integer, TestElement> elementsToSwitch = new HashMap<>();

        int i = 0;

        for (TestElement element : testCase.getTestElements()) {
            // Attribute-type elements are left untouched when no profile code is given, because
            // the attribute lookup is made per profile.
            if (TestElementType.ATTRIBUTE.equals(element.getElementType()) && currentProfileCode == null) {
                continue;
            }

            optionallyReloadAttribute(element, elementsToSwitch, i++, currentProfileCode);
        }

        if (!elementsToSwitch.isEmpty()) {
            for (Map.Entry<Integer, TestElement> element : elementsToSwitch.entrySet()) {
                testCase.getTestElements().set(element.getKey(), element.getValue());
            }
        }

        return testCase;
    }

    private void optionallyReloadAttribute(TestElement testElement,
                                           Map<Integer, TestElement> elementsToSwitch, int index, String currentProfileCode) {
        // Only elements whose id starts with "attr" are candidates; all others keep their
        // deserialized form.
        if (testElement.getId().startsWith("attr")) {
            final Optional<DomainAttribute> attribute = dcService.findAttribute(testElement.getName(), currentProfileCode);

            // When the domain cache has no attribute with this name for the profile, the stored
            // element is kept unchanged.
            if (attribute.isEmpty()) {
                return;
            }

            // The replacement is rebuilt from the current attribute definition, and the stored
            // expected value is copied over so that verification still compares against what the
            // test author entered.
            final TestElement newElement = new TestElement.AttributeTestElement(attribute.get(), testElement.getName());
            newElement.setExpectedValue(testElement.getExpectedValue());
            elementsToSwitch.put(index, newElement);
        }
    }

    /**
     * Shared by single-test and package saves; it is the write counterpart of the read call in
     * readTestCase.
     */
    private void writeTestDefinition(TestCase testCase, TestCaseBundle bundle) {
        final String content = readerWriter.write(testCase);
        bundle.setContent(content);
    }

    @Override
    @Transactional
    public void saveTestPackage(final String name, final List<TestCase> tests) {
        // A null result means no package has this name yet, which is what selects the create
        // branch below.
        TestCasePackage pckg = testCasePackageRepository.findByName(name);

        if (pckg == null) {
            pckg = new TestCasePackage();
        } else {
            // remove and regenerate whole package as a new one
            testCaseRepository.deleteAll(pckg.getTestCases());
        }

        // Clears the package's own collection so that it ends up holding only the bundles built
        // from the given tests.
        pckg.removeAllTestCaseBundles();

        // Every test gets a brand-new bundle, so the package's test cases are fresh rows on each
        // save, not updates of the old ones.
        for (TestCase test : tests) {
            final TestCaseBundle tcx = new TestCaseBundle();

            writeTestDefinition(test, tcx);
            tcx.setName(test.getName());
            tcx.modified(LoginHelper.getCurrentUserName());

            pckg.addTestCaseBundle(tcx);
        }

        // The new bundles are saved explicitly before the package itself is saved.
        testCaseRepository.saveAll(pckg.getTestCases());

        pckg.setName(name);
        pckg.modified(LoginHelper.getCurrentUserName());

        testCasePackageRepository.save(pckg);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCasePackageDescriptor> getAvailableTestPackages() {
        return testCasePackageRepository.findAvailable();
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCasePackage> getAllTestCasePackagesRaw() {
        return testCasePackageRepository.findAllWithTestCases();
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsTestPackageWithName(String name) {
        return testCasePackageRepository.countByName(name) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCase> getTestPackageById(final Integer id, final String currentProfileCode) {
        final TestCasePackage pckg = testCasePackageRepository.findById(id).orElseThrow(() -> new IllegalStateException("Missing test case package for id: " + id));

        // Each bundle in the package is deserialized with the same profile code, in the order the
        // package returns its test cases.
        return pckg.getTestCases().stream().map(tcx -> readTestCase(tcx, currentProfileCode)).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public TestCasePackage getTestCasePackageById(Integer id) {
        return testCasePackageRepository.findById(id)
                .orElseThrow(() -> new IllegalStateException("Missing test case package for id: " + id));
    }

    @Override
    public void removeTestPackage(final Integer id) {
        testCasePackageRepository.deleteById(id);
    }

}
