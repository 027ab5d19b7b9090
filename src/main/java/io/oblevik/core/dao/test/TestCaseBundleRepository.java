/*
 * Repository for test case bundles that only sees bundles outside any package. Each query
 * right-joins packages to their test cases and keeps the rows where the package side is null. A
 * bundle held by a package is therefore never listed, loaded by name or counted here.
 */
package io.oblevik.core.dao.test;

import io.oblevik.core.domain.mp.test.TestCaseBundle;
import io.oblevik.core.mp.api.dto.test.TestDescriptor;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Component;

@Component
public interface TestCaseBundleRepository extends CrudRepository<TestCaseBundle, Integer> {

	/**
	 * Projects each unpackaged bundle into a TestDescriptor of id, name and last modification,
	 * without loading the entity.
	 */
	@Query("SELECT new io.oblevik.core.mp.api.dto.test.TestDescriptor(bundle.id, bundle.name, bundle.modifiedBy, bundle.modifiedDate) FROM TestCasePackage package RIGHT JOIN package.testCases bundle WHERE package IS NULL")
	List<TestDescriptor> findAvailable();

	/**
	 * Loads the unpackaged bundles whose names are in the set. A name that matches only packaged
	 * bundles, or nothing at all, is absent from the result.
	 */
	@Query("SELECT bundle FROM TestCasePackage package RIGHT JOIN package.testCases bundle WHERE package IS NULL AND bundle.name IN (:names)")
	List<TestCaseBundle> findByNameIn(@Param("names") Set<String> testCaseNames);

	@Query("SELECT bundle FROM TestCasePackage package RIGHT JOIN package.testCases bundle WHERE package IS NULL")
	List<TestCaseBundle> findAllWithoutPackage();

	/**
	 * A name used only by packaged bundles counts 0 here, so this count does not cover names taken
	 * inside packages.
	 */
	@Query("SELECT count(bundle.id) FROM TestCasePackage package RIGHT JOIN package.testCases bundle WHERE package IS NULL AND bundle.name = :name")
	long countByName(@Param("name") final String testCaseBundleName);
}
