/*
 * Groups test case bundles into an ordered list. The one-to-many mapping keeps packageId and
 * packageIdx columns in the bundle table, so list position is persisted, and CascadeType.ALL
 * carries saves and deletes of the package on to its bundles.
 */
package io.oblevik.core.domain.mp.test;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.SequenceGenerator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
@Entity
public class TestCasePackage extends BaseTestEntity {

	@Id
	@SequenceGenerator(name = "testcasepackage_id_generator", sequenceName = "SEQ_TEST_CASE_BUNDLE")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "testcasepackage_id_generator")
	private Integer id;

	@OneToMany(cascade = { CascadeType.ALL })
	@JoinColumn(name = "packageId")
	@OrderColumn(name = "packageIdx")
	private List<TestCaseBundle> testCases;

	/**
	 * The list starts null on a new package, so it is created on first use; each added bundle
	 * takes the next packageIdx.
	 */
	public void addTestCaseBundle(TestCaseBundle testCaseBundle) {
		if (testCases == null) {
			this.testCases = new ArrayList<>();
		}
		this.testCases.add(testCaseBundle);
	}
	
	/**
	 * Leaves an empty non-null list even when nothing was ever added, so later reads and adds see
	 * a list.
	 */
	public void removeAllTestCaseBundles() {
		if (testCases == null) {
			this.testCases = new ArrayList<>();
		}
		this.testCases.clear();
	}

}
