/*
 * Repository for test case packages. It provides descriptors with test-case counts, lookups by one
 * or several names, a name count, and a full load with the test cases fetched.
 */
package io.oblevik.core.dao.test;

import io.oblevik.core.domain.mp.test.TestCasePackage;
import io.oblevik.core.mp.api.dto.test.TestCasePackageDescriptor;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Component;

@Component
public interface TestCasePackageRepository extends CrudRepository<TestCasePackage, Integer> {
    /**
     * The LEFT JOIN keeps packages with no test cases, which get a count of 0. Every selected
     * column that is not aggregated must stay in the GROUP BY.
     */
    @Query("SELECT new io.oblevik.core.mp.api.dto.test.TestCasePackageDescriptor(p.id, p.name, p.modifiedBy, p.modifiedDate, count(tc.id)) FROM TestCasePackage p LEFT JOIN p.testCases tc GROUP BY p.id, p.name, p.modifiedBy, p.modifiedDate")
    List<TestCasePackageDescriptor> findAvailable();

    /**
     * Derived query: null when no package has this name, and an exception from Spring Data if
     * several do.
     */
    TestCasePackage findByName(String name);

    List<TestCasePackage> findByNameIn(Set<String> packageNames);

    @Query("SELECT count(p.id) FROM TestCasePackage p where p.name=:name")
    long countByName(@Param("name") final String testCasePackageName);

    /**
     * FETCH loads each package's test cases in the same query. The join yields one row per test
     * case, and DISTINCT folds those rows back to one package each; the LEFT JOIN keeps empty
     * packages.
     */
    @Query("SELECT DISTINCT p FROM TestCasePackage p LEFT JOIN FETCH p.testCases")
    List<TestCasePackage> findAllWithTestCases();
}
