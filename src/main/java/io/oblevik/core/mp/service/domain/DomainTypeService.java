package io.oblevik.core.mp.service.domain;

import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeActions;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeValueDto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

/**
 * Domain types of a profile, with their collections and attributes, root choice, ordering,
 * archiving and removal. A null profile code means types with no profile assigned.
 */
public interface DomainTypeService {

    /**
     * Saves domain type header
     */
    DomainTypeDto saveHeader(DomainTypeDto domainType, String profileCode);

    /**
     * provides domain types list for given profile
     * @param profileCode if null then type will be provided without profile assigned
     */
    List<DomainTypeDto> getTypesForProfile(String profileCode);

    /**
     * provides domain types list for given profile including archived types
     * @param profileCode if null then type will be provided without profile assigned
     */
    List<DomainTypeDto> getTypes(String profileCode);

    /**
     * provides domain type by code
     */
    DomainTypeDto getType(String profileCode, String code);

    /**
     * deletes type if possible
     */
    void remove(DomainTypeDto dto);

    /**
     * sets provided type as single root for profile
     * saves but removes root from all other types in profile
     */
    void setAsRoot(Integer typeId, String profileCode);

    /**
     * typeId is a String here, while the list methods take an Integer.
     */
    DomainTypeCollectionDto getCollection(String typeId, int id);

    List<DomainTypeCollectionDto> getCollectionList(Integer typeId);

    DomainTypeCollectionDto save(DomainTypeCollectionDto collectionDto);

    void remove(DomainTypeCollectionDto dto);

    List<DomainTypeCollectionDto> getAllTypeCollections(String profileCode);

    DomainTypeAttributeDto getAttribute(String typeId, int id);

    List<DomainTypeAttributeDto> getAttributeList(Integer typeId);

    Map<String, DomainTypeAttributeDto> getAllAttributesByTypeIdAndCode(String typeCode);

    int clearAttribute(DomainTypeAttributeDto attribute, String profileCode);

    void remove(DomainTypeAttributeDto dto);

    DomainTypeAttributeDto save(DomainTypeAttributeDto attribute, DomainTypeAttributeActions actions, DomainTypeValueDto value, String profileCode);

    boolean isUniqueCodeInCollection(int typeId, String code, int id);

    boolean isUniqueCodeInAttribute(Integer typeId, String code, int id);

    boolean isUniqueCode(String profileCode, String code, int id);

    /**
     * sortedIds lists the collection ids in the order they should be stored.
     */
    void saveCollectionOrder(Integer typeId, List<Integer> sortedIds);

    /**
     * sortedIds lists the attribute ids in the order they should be stored.
     */
    void saveAttributeOrder(Integer typeId, List<Integer> sortedIds);

    DomainTypeValidationResultHolder isTypeValidToRemove(@NotNull DomainTypeDto dto, String profile);

    boolean isNoRootSet(String profileCode);

    Map<String, List<String>> getAttributeOrder(Integer typeId);

    /**
     * Stores the order of the groups and, for each group key, the order of its attributes.
     */
    void saveAttributeOrder(Integer typeId, List<String> groups, Map<String, List<String>> attributeOrder);

    void archive(List<Integer> selectedTypes);

    void removeAll(String profileCode);

    /**
     * Like removeAll, except the root type of the profile is kept.
     */
    void removeAllWithoutRoot(String profileCode);
}
