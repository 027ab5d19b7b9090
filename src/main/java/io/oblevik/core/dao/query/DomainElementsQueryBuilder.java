/*
 * Builds JPQL strings that select the current domain elements of a collection, optionally under
 * one parent, then append one region-and-version exclusion per entry of the map given at
 * construction.
 */
package io.oblevik.core.dao.query;

import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.IntStream;

public class DomainElementsQueryBuilder {

	/**
	 * Current means a head, non-archived element, or a non-head, non-archived element of the bound
	 * work session; elements without a region version are always left out.
	 */
	private static final String SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID = "select de from DomainElement de where de.collection.id=:collectionId and de.regionVersion is not null and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false))";

	private final Map<String, Integer> regionCodeAndExcludedVersion;

	public DomainElementsQueryBuilder(final Map<String, Integer> regionCodeAndExcludedVersion) {
		this.regionCodeAndExcludedVersion = regionCodeAndExcludedVersion;
	}

	public String buildSelectQueryCurrentDomainElementsByCollectionId() {
		String baseQuery = SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID + " and ";
		return buildQuery(baseQuery);
	}

	private String buildQuery(final String baseQuery) {
		final StringBuilder statement = new StringBuilder(baseQuery);
		final String criteriaForRegionAndActiveVersionExclusion = buildExcludeVersionForRegion(regionCodeAndExcludedVersion);
		statement.append(criteriaForRegionAndActiveVersionExclusion);
		return statement.toString();
	}

	public String buildSelectQueryCurrentDomainElementsByCollectionIdAndParentId() {
		String baseQuery = SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID + " and de.parent.id =:parentId and ";
		return buildQuery(baseQuery);
	}


	// One criterion per map entry; the caller binds :keyN to the region code and :valN to the excluded version
	private String buildExcludeVersionForRegion(final Map<String, Integer> regionCodeAndExcludedVersion) {
		// The prefix and suffix put the or-ed criteria in one parenthesised group after the and;
		// an empty map yields just the two brackets with no condition between them.
		final StringJoiner stringJoiner = new StringJoiner(" or ", "( ", " )");
		// Only the map size is read: two entries give (… :key0 … :val0) or (… :key1 … :val1).
		IntStream.range(0, regionCodeAndExcludedVersion.size())
				.forEach(
						index -> {
							String regionAndVersionCriteria = "(de.regionVersion.region.code = :key"
									+ index
									+ " and de.regionVersion.number <> :val"
									+ index
									+ ")";
							stringJoiner.add(regionAndVersionCriteria);
						});
		return stringJoiner.toString();
	}

}
