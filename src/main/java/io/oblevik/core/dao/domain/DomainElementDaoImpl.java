/*
 * Builds JPQL queries over DomainElement by appending text to a StringBuilder or string, binds
 * named parameters on the resulting query and runs it through the injected EntityManager. Most
 * queries add the text from sessionCondition, which keeps non-archived elements visible to a work
 * session: that session's own work copies, plus head elements that have no copy in that session.
 * The three region helpers work as a set: appendRegionJoin adds the rv alias,
 * appendRegionCondition refers to it and appendRegionParameter binds :regions. All three act only
 * for a non-null, non-empty collection, so a null or empty one turns region filtering off. The two
 * collection-based finders take their statement text from DomainElementsQueryBuilder and share
 * parameter binding through buildDefaultQueryWithParametersFromStatement.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.dao.query.DomainElementsQueryBuilder;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DomainElementDaoImpl implements DomainElementDaoCustom {


	/**
	 * Container-injected persistence context used by every query in this class; flush() forwards
	 * to it.
	 */
	@PersistenceContext
	private EntityManager em;
	
	
	// generate condition for session, it checks if we look for head or work element
	//   except head version when clone for this session is in DB (that's meant by "head=false and workSessionId = subVal" or clause)
	private String sessionCondition(String andOrWhere, Integer sessionId) {
		// The session id is written into the statement text, not bound as a parameter, after
		// getCorrectSession has mapped null to -1. Example: prefix " and" with sessionId 7 gives "
		// and de.archive=false and ((de.head=false and de.workSessionId = 7) or (de.head=true and
		// not exists (... de2.workSessionId=7) ) )". The prefix is concatenated as given, so the
		// prefix or the preceding text must supply the separating space.
		return andOrWhere + " de.archive=false and ((de.head=false and de.workSessionId = " + getCorrectSession(sessionId) 
				+ ") or (de.head=true  and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId="+getCorrectSession(sessionId)+") ) )";
	}
	
	
	/**
	 * With no session, -1 is used, so the head=false branch matches only work copies stored with
	 * session -1, and a head element shows unless such a copy exists.
	 */
	private int getCorrectSession(Integer sessionId) {
		return sessionId == null? -1 : sessionId.intValue();
	}
	
	
	/**
	 * Returns DTO projections of the visible children of parentId, each carrying its collection
	 * code. Because of the inner join on de.collection, children without a collection are left
	 * out. The region join must be appended before the where clause because the region condition
	 * uses its rv alias.
	 */
	@Override
	public List<DomainElementBasicDto> findChildrenOf(int parentId, Integer sessionId, Collection<RegionVersion> regionVersions) {

		StringBuilder statement = new StringBuilder("select new io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto");
		statement.append("(de.id, de.code, de.name, de.description, de.head, de.regionVersion.id, dtc.code)");
		statement.append(" from DomainElement de");
		statement.append(" join de.collection dtc");
		appendRegionJoin(regionVersions, statement);
		statement.append(" where de.parent.id=:parentId");
		statement.append(sessionCondition(" and", sessionId));
		appendRegionCondition(regionVersions, statement);
		statement.append(" order by de.code");
		TypedQuery<DomainElementBasicDto> query = em.createQuery(statement.toString(), DomainElementBasicDto.class);
		query.setParameter("parentId", parentId);
		appendRegionParameter(regionVersions, query);
		return query.getResultList();
	}

	private void appendRegionParameter(Collection<RegionVersion> regionVersions,
			TypedQuery<?> query) {
		// Uses the same null-or-empty test as the join and condition helpers; under JPA, binding
		// :regions when the condition was not appended would fail because the query declares no
		// such parameter.
		if (regionVersions != null && !regionVersions.isEmpty()) {
			query.setParameter("regions", regionVersions);
		}
	}


	private void appendRegionCondition(Collection<RegionVersion> regionVersions, StringBuilder statement) {
		if (regionVersions != null && !regionVersions.isEmpty()) {
			// region is null when we want Base element which is in no region
			statement.append(" and (rv is null or rv in (:regions))");
		}
	}


	/**
	 * A left join rather than an inner one, so elements with no region version survive the join
	 * and reach the rv is null test.
	 */
	private void appendRegionJoin(Collection<RegionVersion> regionVersions,
			StringBuilder statement) {
		if (regionVersions != null && !regionVersions.isEmpty()) {
			// region is null when we want Base element which is in no region
			statement.append("  left join de.regionVersion rv");
		}
	}
	
	
	@Override
	public void flush() {
		em.flush();
	}
	
	
	/**
	 * Counts visible elements of the profile and collection whose code starts with newCode. For
	 * example, newCode "ABC" binds "ABC%", which matches ABC, ABC1 and ABC_COPY. A null parentId
	 * drops the parent filter entirely rather than restricting the count to root elements.
	 */
	@Override
	public long howManyClones(int collectionId, Integer parentId, String newCode, Integer sessionId, String profileCode) {
		StringBuilder statement = new StringBuilder("select count(de)");
		statement.append(" from DomainElement de");
		statement.append(" where de.profile.code=:profileCode ");
		statement.append(" and de.collection.id=:collectionId ");
		statement.append(" and de.code like :codePrefix ");
		if (parentId != null) {
			statement.append(" and de.parent.id=:parentId ");
		}
		statement.append(sessionCondition(" and", sessionId));
		TypedQuery<Long> query = em.createQuery(statement.toString(), Long.class);
		query.setParameter("profileCode", profileCode);
		query.setParameter("collectionId", collectionId);
		query.setParameter("codePrefix", newCode + "%");
		// Bound only when the matching clause was appended above; otherwise the query has no
		// :parentId.
		if (parentId != null) {
			query.setParameter("parentId", parentId);
		}
		return query.getSingleResult();
	}



	/**
	 * The path de.regionVersion.region acts as an inner join, so elements without a region version
	 * never match. Every row shares the same code, so the order by code leaves their relative
	 * order to the database.
	 */
	@Override
	public List<DomainElement> findAllByCodeAndRegion(
			String code,
			Region region, Integer collectionId,
			String profileCode,
			Integer sessionId) {

		String statement = 
				"from DomainElement de" +
						" where de.regionVersion.region=:region " +
						" and de.code=:code " +
						" and de.collection.id=:colId " +
						" and de.profile.code=:profileCode " +
						sessionCondition(" and", sessionId)+ 
						" order by de.code";
		TypedQuery<DomainElement> query = em.createQuery(statement, DomainElement.class);
		query.setParameter("code", code);
		query.setParameter("colId", collectionId);
		query.setParameter("region", region);
		query.setParameter("profileCode", profileCode);
		return query.getResultList();
	}
	
	
	/**
	 * Returns every visible element of the profile, limited to the active region versions plus
	 * region-less elements; a null or empty activeRegionVersions returns the whole profile.
	 */
	@Override
	public List<DomainElement> findAllInProfile(String profileCode, Integer sessionId, Collection<RegionVersion> activeRegionVersions) {
		StringBuilder statement = new StringBuilder("select de from DomainElement de");
		appendRegionJoin(activeRegionVersions, statement);
		statement.append(" where de.profile.code=:profile ");
		statement.append(sessionCondition(" and ", sessionId));
		appendRegionCondition(activeRegionVersions, statement);
		statement.append(" order by de.code");
		TypedQuery<DomainElement> query = em.createQuery(statement.toString(), DomainElement.class);
		appendRegionParameter(activeRegionVersions, query);
		query.setParameter("profile", profileCode);
		return query.getResultList();
	}
	
	
	
	/**
	 * Groups the collection's visible elements by parent id and keeps the groups with more than
	 * one element. The result is true when any such group exists: for example, parent 5 with two
	 * elements and parent 9 with one give the list [5], so the method returns true.
	 */
	@Override
	public boolean countElementsInCollections(int collectionId, String profileCode, Integer sessionId) {
		String statement = "select de.parent.id from DomainElement de where de.profile.code=:profile " +
				" and de.collection.id=:collectionId" +
				sessionCondition(" and ", sessionId) +
				" group by de.parent.id having count(*)>1";
		TypedQuery<Integer> query = em.createQuery(statement, Integer.class);
		query.setParameter("profile", profileCode);
		query.setParameter("collectionId", collectionId);
		return !query.getResultList().isEmpty();
	}



	/**
	 * Unlike findChildrenOf, a null parentId selects root elements through "de.parent is null".
	 * Full entities are returned and there is no collection join, so elements without a collection
	 * are included.
	 */
	@Override
	public List<DomainElement> findChildrenEntityOf(String profile, Integer parentId, Integer sessionId, Collection<RegionVersion> regionVersions) {
		StringBuilder statement = new StringBuilder("select de");
		statement.append(" from DomainElement de");
		appendRegionJoin(regionVersions, statement);
		statement.append(" where de.profile.code=:profile");
		if (parentId == null) {
			statement.append(" and de.parent is null");
		} else {
			statement.append(" and de.parent.id=:parentId");
		}
		statement.append(sessionCondition(" and", sessionId));
		appendRegionCondition(regionVersions, statement);
		statement.append(" order by de.code");
		TypedQuery<DomainElement> query = em.createQuery(statement.toString(), DomainElement.class);
		query.setParameter("profile", profile);
		if (parentId != null) {
			query.setParameter("parentId", parentId);
		}
		appendRegionParameter(regionVersions, query);
		return query.getResultList();
	}



	@Override
	public long countBy(int regionVersionId, int sessionId) {
		String statement = "select count(de)" +
				" from DomainElement de " +
				" where de.regionVersion.id=:regionVersionId " +
				" and de.archive=false " +
				sessionCondition("and", sessionId);
		Query query = em.createQuery(statement);
		query.setParameter("regionVersionId", regionVersionId);
		// The untyped Query returns Object, so the count result is cast to Long; the int sessionId
		// is never null, so the -1 fallback does not apply here.
		return (Long) query.getSingleResult();
	}
	
	
	/**
	 * Returns the ids, ordered by code, of visible elements in the region version whose collection
	 * type has nature PRODUCT. The two inner joins leave out elements that lack a collection or a
	 * collection type.
	 */
	@Override
	public List<Integer> findDomainElementIdsForRegionVersionAndSession(Integer regionVersionId, Integer sessionId) {
		String statement = "select de.id from DomainElement de " +
				" join de.collection c " +
				" join c.collectionType ct " +
				" where de.regionVersion.id=:regionVersionId "+ 
				  sessionCondition("and", sessionId) + 
				  " and ct.typeNature=:typeNature " + 
				" order by de.code ";
		TypedQuery<Integer> query = em.createQuery(statement, Integer.class);
		query.setParameter("regionVersionId", regionVersionId);
		query.setParameter("typeNature", TypeNature.PRODUCT);
		return query.getResultList();
	}


	/**
	 * The map passed to the builder must be the same map passed to the binder, so that the
	 * parameter names the builder writes line up with the key/val pairs bound there.
	 */
	@Override
	public List<DomainElement> findAllElementsWithCollWithoutUnassigned(
			Integer collectionId,
			Map<String, Integer> regionCodeAndExcludedVersion,
			int workSessionId) {

		DomainElementsQueryBuilder queryBuilder = new DomainElementsQueryBuilder(regionCodeAndExcludedVersion);
		String statement = queryBuilder.buildSelectQueryCurrentDomainElementsByCollectionId();
		TypedQuery<DomainElement> query = buildDefaultQueryWithParametersFromStatement(
				statement, collectionId, regionCodeAndExcludedVersion, workSessionId);
		return query.getResultList();
	}

	/**
	 * Same as the overload above, except that the builder's statement also declares :parentId,
	 * which is bound after the shared parameters.
	 */
	@Override
	public List<DomainElement> findAllElementsWithCollWithoutUnassigned(
			Integer collectionId,
			Integer parentId,
			Map<String, Integer> regionCodeAndExcludedVersion,
			int workSessionId) {

		DomainElementsQueryBuilder queryBuilder =
				new DomainElementsQueryBuilder(regionCodeAndExcludedVersion);
		String statement = queryBuilder.buildSelectQueryCurrentDomainElementsByCollectionIdAndParentId();
		TypedQuery<DomainElement> query = buildDefaultQueryWithParametersFromStatement(
				statement, collectionId, regionCodeAndExcludedVersion, workSessionId);
		query.setParameter("parentId", parentId);
		return query.getResultList();
	}

	/**
	 * Binds collectionId, workSessionId and one keyN/valN pair per map entry, numbered in entrySet
	 * iteration order. For example, {EU=3} binds key0="EU" and val0="3". The version is bound as a
	 * string, and a null version throws NullPointerException from toString.
	 */
	private TypedQuery<DomainElement> buildDefaultQueryWithParametersFromStatement(
			String statement,
			Integer collectionId,
			Map<String, Integer> regionCodeAndExcludedVersion,
			int workSessionId) {

		TypedQuery<DomainElement> query = em.createQuery(statement, DomainElement.class);
		query.setParameter("collectionId", collectionId);
		query.setParameter("workSessionId", workSessionId);
		int index = 0;
		for (Map.Entry<String, Integer> entry : regionCodeAndExcludedVersion.entrySet()) {
			query.setParameter("key" + index, entry.getKey());
			query.setParameter("val" + index, entry.getValue().toString());
			index++;
		}
		return query;
	}
	
	
}
