/*
 * Spring Data repository for domain type collections, where each row ties an owning type (type) to
 * a collection type (collectionType). Every read skips rows with archive=true, and the DTO reads
 * also drop a collection when either joined type is archived. Archiving is a soft delete through
 * markAsArchive or markAllAsArchive, which also suffix the code. The @Modifying methods are JPQL
 * bulk statements: they need a transaction from the caller and do not refresh entities already
 * loaded in the persistence context.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.mp.api.dto.domain.DomainTreeElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface DomainTypeCollectionDao extends CrudRepository<DomainTypeCollection, Integer> {


	/**
	 * The inner joins hide a live collection whose owning or held type is archived; returns null
	 * when nothing matches and fails if more than one live row shares the code.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto(dtc.id, dtc.code, dtc.name, dtc.multiple, dtc.visible, " +
			"dtc.collOrder, dtc.createdDate, dtc.createdBy, dtc.modifiedDate, dtc.modifiedBy, dt2.code, dt2.name, dt2.typeNature, dt.id, dt2.id) " +
			"from DomainTypeCollection dtc join dtc.collectionType dt2 join dtc.type dt " +
			"where dtc.type.id=:typeId and dtc.archive=false and dtc.code=:code and dt2.archive=false and dt.archive=false")
	DomainTypeCollectionDto findByCodeAndTypeId(@Param("code") String code,
												@Param("typeId") int typeId);

	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto(dtc.id, dtc.code, dtc.name, dtc.multiple, dtc.visible, " +
			"dtc.collOrder, dtc.createdDate, dtc.createdBy, dtc.modifiedDate, dtc.modifiedBy, dt2.code, dt2.name, dt2.typeNature, dt.id, dt2.id) " +
			"from DomainTypeCollection dtc join dtc.collectionType dt2 join dtc.type dt  " +
			"where dtc.type.id=:typeId and dtc.archive=false and dt2.archive=false and dt.archive=false order by dtc.collOrder")
	List<DomainTypeCollectionDto> findAllByTypeId(@Param("typeId") int typeId);


	/**
	 * Uniqueness check for a code within one type: the row with the given id is left out, so an
	 * update does not count itself, and an id matching no row counts every live collection with
	 * that code.
	 */
	@Query("select count(*) from DomainTypeCollection dtc where dtc.type.id = :typeId and dtc.code = :code and dtc.archive=false and dtc.id != :id")
	long countBy(@Param("typeId") int typeId,
				 @Param("code") String code,
				 @Param("id") int id);


	/**
	 * Counts live collections that use the type as their collection type, whatever the state of
	 * their owning type.
	 */
	@Query("select count(*) from DomainTypeCollection dtc where dtc.collectionType.id=:typeId and dtc.archive=false")
	long countByCollectionType(@Param("typeId") Integer typeId);

	/**
	 * Null when the element is missing or its collection is archived; the = comparison needs the
	 * subquery to yield at most one row.
	 */
	@Query("select dtc.collectionType.id from DomainTypeCollection dtc " +
			"where dtc.id = (select de.collection.id from DomainElement de where de.id = :elementId) " +
			"and dtc.archive=false")
	Integer findCollectionTypeIdBy(@Param("elementId") Integer elementId);

	@Query(" select dtc from DomainTypeCollection dtc where dtc.type.profile.code = :profile and dtc.archive=false order by dtc.collOrder, dtc.code")
	List<DomainTypeCollection> findCollectionInProfile(@Param("profile") String profile);

	@Query("select dtc from DomainTypeCollection dtc where dtc.type=:domainType and dtc.archive=false")
	List<DomainTypeCollection> findAllByTypeAndArchiveFalse(@Param("domainType") final DomainType domainType);

	@Query("select dtc from DomainTypeCollection dtc where dtc.collectionType in (:domainTypes) and dtc.archive=false")
	List<DomainTypeCollection> findAllByCollectionTypeInAndArchiveFalse(@Param("domainTypes") final List<DomainType> domainTypes);


	/**
	 * No archive filter, so archived collections go too; the subquery reads types still present,
	 * so this has to run before DomainTypeDao.deleteAllInProfile.
	 */
	@Modifying
	@Query("delete from DomainTypeCollection where type in (from DomainType where profile.code=:profile)")
	void deleteAllInProfile(@Param("profile") final String profile);


	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainTreeElementDto(dtc.id , dtc.code, dtc.name, dtc.visible, dtc.multiple, dtc.code, dt.code) from DomainTypeCollection dtc join dtc.type dt " +
			" where dt.profile.code = :profile and dtc.archive=false and dt.archive=false and dt.rootType = true order by dtc.collOrder")
	List<DomainTreeElementDto> findCollectionOfRootType(@Param("profile") String profile);

	/**
	 * The timestamp string is appended to the code, e.g. ADDR with suffix _1 becomes ADDR_1, and
	 * the row then drops out of every archive=false query here.
	 */
	@Modifying
	@Query("update DomainTypeCollection set code = concat(code, :timestamp), archive=true, modifiedDate=:lastUpdate where id=:id")
	void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);


	@Modifying
	@Query("update DomainTypeCollection set code = concat(code, :timestamp), archive=true, modifiedDate=:lastUpdate where id in (:ids)")
	void markAllAsArchive(@Param("ids") List<Integer> ids, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

	@Query("select count(*) from DomainTypeCollection dtc where dtc.type.id=:typeId and dtc.archive=false")
	int countActiveSubTypes(@Param("typeId")Integer typeId);
}
