/*
 * Spring Data repository for DomainTypeAttribute that covers reading a type's attributes, checking
 * for duplicate codes, archiving and reordering. Most reads filter on archive=false and sort by
 * groupOrder and then attrOrder. Archiving is a bulk update that appends the caller's timestamp
 * string to the code, sets archive=true and stamps modifiedDate, so an archived row no longer
 * carries its former code. Each @Modifying method is a bulk JPQL update or delete that does not
 * change entities already held in the persistence context.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface DomainTypeAttributeDao extends CrudRepository<DomainTypeAttribute, Integer> {
	
	/**
	 * A derived query with no archive filter, so archived attributes are included.
	 */
	List<DomainTypeAttribute> findByType(DomainType domainType);

	/**
	 * Inner-joins the type to add its code, name and id alongside the attribute's audit fields;
	 * the argument order must match a DTO constructor.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto(dta.id, dta.code, dta.name, dta.attrtype, dta.attrOrder, dta.defaultRefType, dta.defaultRefName, dta.groupName, dta.groupOrder , dta.createdDate, dta.createdBy, dta.modifiedDate, dta.modifiedBy, dt.code, dt.name, dt.id, dta.description) from DomainTypeAttribute dta join dta.type dt where dta.type.id=:typeId and dta.archive=false" +
			" order by dta.groupOrder, dta.attrOrder")
	List<DomainTypeAttributeDto> findAllByTypeId(@Param("typeId") int typeId);
	
	/**
	 * Returns one DTO or null when nothing matches; if two non-archived attributes of the type
	 * shared the code, Spring Data would throw for a non-unique result.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto(dta.id, dta.code, dta.name, dta.attrtype, dta.attrOrder, dta.defaultRefType, dta.defaultRefName, dta.groupName, dta.groupOrder , dta.createdDate, dta.createdBy, dta.modifiedDate, dta.modifiedBy, dt.code, dt.name, dt.id, dta.description) from DomainTypeAttribute dta join dta.type dt where dta.type.id=:typeId and dta.archive=false and dta.code=:code")
	DomainTypeAttributeDto findByCodeAndTypeId(@Param("code") String code, @Param("typeId") int typeId);

	// counts other non-archived attributes of the type that have the same code
	@Query("select count(*) from DomainTypeAttribute dta where dta.type.id=:typeId and dta.code=:code and dta.archive=false and dta.id != :id")
	long countBy(@Param("typeId") int typeId, @Param("code") String newValue, @Param("id") int existingId);

	/**
	 * Joins each attribute to its values for one element, so attributes with no value for that
	 * element are left out of the result.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto" +
			" (dta.id, dta.groupName, dta.code, dta.name, dta.description, dta.defaultRefType, dta.defaultRefName, dta.attrOrder, dea.refType ,dea.refName )" +
			" from DomainTypeAttribute dta join dta.values dea " +
			" where dta.type.id = :typeId and dta.archive=false"+
			" and dea.domainElement.id = :elementId order by dta.groupOrder, dta.attrOrder")
	List<DomainElementAttributeDto> findAttributes(@Param("typeId") int typeId, @Param("elementId") int elementId);

	/**
	 * Returns the type's attributes whose ids are not in the list, built with the eight-argument
	 * constructor, so no element-specific refType or refName is filled in.
	 */
	@Query("select new io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto" +
			" (dta.id, dta.groupName, dta.code, dta.name, dta.description, dta.defaultRefType, dta.defaultRefName, dta.attrOrder)" +
			" from DomainTypeAttribute dta where dta.type.id = :typeId and dta.archive=false" +
			" and dta.id not in (:ids) order by dta.groupOrder, dta.attrOrder")
	List<DomainElementAttributeDto> findAttributes(@Param("typeId") Integer typeId, @Param("ids") List<Integer> ids);

	/**
	 * Keeps only attributes whose default type and default name are both set.
	 */
	@Query("select dta " +
			"  from DomainTypeAttribute dta where dta.type.id = :typeId and dta.archive=false" +
			" and dta.defaultRefName is not null and dta.defaultRefType is not null")
	List<DomainTypeAttribute> findAttributesWithDefault(@Param("typeId") Integer typeId);

	@Query("select dta from DomainTypeAttribute dta where dta.type=:domainType and dta.archive=false")
	List<DomainTypeAttribute> findAllByTypeAndArchiveFalse(@Param("domainType") DomainType domainType);

	/**
	 * Reaches the profile through dta.type.profile; code breaks ties after group and attribute
	 * order.
	 */
	@Query("select dta " +
			"  from DomainTypeAttribute dta where dta.type.profile.code = :profile and dta.archive=false " +
			"order by dta.groupOrder, dta.attrOrder, dta.code")
	List<DomainTypeAttribute> findAttributesInProfile(@Param("profile") String profile);

	/**
	 * Deletes the attributes of every type in the profile, archived or not.
	 */
	@Modifying
	@Query("delete from DomainTypeAttribute where type in (from DomainType where profile.code=:profile)")
	void deleteAllInProfile(@Param("profile") String profile);


	/**
	 * Example: code "COLOR" with timestamp "_123" becomes "COLOR_123".
	 */
	@Modifying
	@Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate" +
			" where id=:id")
	void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate,
	                   @Param("timestamp") String timestamp);
	
	/**
	 * Applies the same rename to every non-archived attribute of one type; the archive=false guard
	 * keeps already archived codes from getting a second suffix.
	 */
	@Modifying
	@Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate" +
			" where type.id=:typeId and archive=false")
	void markAsArchiveByTypeId(@Param("typeId") Integer typeId, @Param("lastUpdate") Date lastUpdate,
	                   @Param("timestamp") String timestamp);

	/**
	 * This list overload has no archive guard, so an attribute that is already archived gets the
	 * suffix appended again.
	 */
	@Modifying
	@Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate" +
			" where id in (:ids)")
	void markAsArchive(@Param("ids") List<Integer> ids, @Param("lastUpdate") Date lastUpdate,
	                   @Param("timestamp") String timestamp);

	/**
	 * Returns the number of rows the bulk update reports as changed.
	 */
	@Modifying
	@Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate" +
			" where type in (:domainTypes) and archive=false")
	int markAsArchivedByTypes(@Param("domainTypes") List<DomainType> domainTypes,
	                          @Param("lastUpdate") Date lastUpdate,
	                          @Param("timestamp") String timestamp);

	@Query("select dta " +
			"  from DomainTypeAttribute dta where dta.type.id = :typeId and dta.archive=false order by dta.groupOrder, dta.attrOrder, dta.code")
	List<DomainTypeAttribute> findByTypeOrdered(@Param("typeId") Integer typeId);
	
	
	
	/**
	 * Gives every non-archived attribute of the named group the same groupOrder. A null group
	 * needs updateNullGroupOrder, because groupName=:group never matches when the parameter is
	 * null.
	 */
	@Modifying
	@Query("update DomainTypeAttribute set groupOrder = :order, modifiedDate= :timestamp" +
			" where type.id=:typeId and groupName=:group and archive=false")
	void updateGroupOrder(@Param("typeId") Integer typeId, @Param("group") String group, @Param("order") int order, @Param("timestamp") Date timestamp);
	

	@Modifying
	@Query("update DomainTypeAttribute set groupOrder = :order, modifiedDate= :timestamp" +
			" where type.id=:typeId and groupName is null and archive=false")
	void updateNullGroupOrder(@Param("typeId") Integer typeId, @Param("order") int order, @Param("timestamp") Date timestamp);
	

	/**
	 * Sets attrOrder on one attribute, found by code; other attributes' attrOrder values are not
	 * shifted.
	 */
	@Modifying
	@Query("update DomainTypeAttribute set attrOrder = :order, modifiedDate= :timestamp" +
			" where type.id=:typeId and code=:code and archive=false")
	void updateAttributeOrder(@Param("typeId") Integer typeId, @Param("code") String code, @Param("order") int order, @Param("timestamp") Date timestamp);

	/**
	 * Clears both default fields together, so findAttributesWithDefault no longer returns the
	 * attribute.
	 */
	@Modifying
	@Query("update DomainTypeAttribute set defaultRefType = null, defaultRefName = null , modifiedDate= :timestamp" +
			" where id = :id")
	void clearDefaultValue(@Param("id") int id, @Param("timestamp") Date timestamp);
}
