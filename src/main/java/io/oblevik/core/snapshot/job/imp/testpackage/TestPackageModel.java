/*
 * Pairs a package directory's name with the test cases read from its files.
 */
package io.oblevik.core.snapshot.job.imp.testpackage;

import io.oblevik.core.snapshot.job.imp.test.TestCaseModel;

import java.util.List;

public record TestPackageModel(String name, List<TestCaseModel> testCases) {
}
