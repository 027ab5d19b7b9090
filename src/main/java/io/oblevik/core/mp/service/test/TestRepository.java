/*
 * Declares storage operations for test cases and test packages: descriptor listings, name
 * existence checks, lookups by id or by a set of names, raw bundle and package access, saving, and
 * removal by id, by name set or entirely.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.domain.mp.test.TestCaseBundle;
import io.oblevik.core.domain.mp.test.TestCasePackage;
import io.oblevik.core.mp.api.dto.test.TestCasePackageDescriptor;
import io.oblevik.core.mp.api.dto.test.TestDescriptor;
import io.oblevik.core.mp.test.TestCase;

import java.util.List;
import java.util.Set;

public interface TestRepository {
    List<TestDescriptor> getAvailableTestCases();

    boolean existsTestCaseWithName(String name);

    /**
     * The profile code is passed to lookups that return TestCase objects; raw accessors such as
     * getTestCaseBundleById take no profile.
     */
    TestCase getTestCaseById(Integer id, String profileCode);

    TestCaseBundle getTestCaseBundleById(Integer id);

    List<TestCase> getTestCasesByNameIn(Set<String> names, String profileCode);

    List<TestCaseBundle> getAllTestCasesRaw();

    void saveTestCase(TestCase testCase);

    void removeTestCase(Integer id);

    void deleteAllTestCases();

    List<TestCasePackageDescriptor> getAvailableTestPackages();

    List<TestCasePackage> getAllTestCasePackagesRaw();

    boolean existsTestPackageWithName(String name);

    List<TestCase> getTestPackageById(Integer id, String profileCode);

    void deleteAllTestPackages();

    void deleteTestCaseBundlesByNameIn(Set<String> names);

    void deleteTestCasePackagesByNameIn(Set<String> names);

    /**
     * A package is saved under its name together with the list of test cases it holds.
     */
    void saveTestPackage(String testPackageName, List<TestCase> testCases);

    TestCasePackage getTestCasePackageById(Integer id);

    void removeTestPackage(Integer id);
}
