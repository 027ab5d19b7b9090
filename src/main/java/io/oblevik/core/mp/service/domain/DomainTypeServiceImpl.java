/*
 * Maintains a profile's domain types, the collections that link one type to another, and the
 * attributes of each type, using the DAOs and the entity manager. Saves copy DTO fields onto a new
 * or loaded entity, persist it, and map it back to a DTO. Removing a type or a collection first
 * looks for active elements that use it: with none it is archived at once, otherwise schedule
 * either throws or records a work-session action. Saving an attribute can push its new default
 * into existing elements through applyDefault and the element service. The order methods turn list
 * positions into stored order indexes.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.dao.domain.DomainTypeAttributeDao;
import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.mp.worksession.WorkSessionActionType;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.mapper.DomainTypeAttributeMapper;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeActions;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeValueDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.dao.WorkSessionActionDao;
import io.oblevik.core.mp.service.converter.DomainElementConverter;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.mp.service.worksession.action.WorkSessionActionFactory;
import io.oblevik.runtime.exception.OblevikIllegalStateException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static io.oblevik.core.mp.service.domain.DomainTypeValidationResultHolder.ValidationStatus;

/**
 * Domain types, collections and attributes of a profile. Removal archives (the code gets a
 * "_timestamp" suffix); when elements still use the type or collection but are all being removed
 * in the caller's work session, the archiving is scheduled as a work-session action run at
 * publish.
 */
@Slf4j
@Service
@Transactional
@RequiredArgsConstructor
public class DomainTypeServiceImpl implements DomainTypeService {

    private final DomainTypeDao typeDao;
    private final DomainTypeCollectionDao collectionDao;
    private final DomainTypeAttributeDao attributeDao;
    private final DomainElementDao elementDao;
    private final DomainTypeAttributeMapper attributeMapper;
    private final WorkSessionService workSessionService;
    private final WorkSessionActionFactory actionFactory;
    private final WorkSessionActionDao actionDao;
    private final DomainElementService domainElementService;
    private final DomainElementConverter elementConverter;

    /**
     * Used in three places: a profile reference in saveHeader, the refresh after a root change,
     * and the query for types without a profile.
     */
    @PersistenceContext
    private EntityManager em;

    @Override
    public DomainTypeDto saveHeader(DomainTypeDto domainType, String profileCode) {
        // An id that is null or not positive creates a new type. Any other id must exist, or
        // loadType throws OblevikIllegalStateException.
        DomainType type = isNew(domainType.getId()) ? new DomainType() : loadType(domainType.getId());
        type.setCode(domainType.getCode());
        type.setName(domainType.getName());
        type.setDescription(domainType.getDescription());
        type.setTypeNature(domainType.getTypeNature());
        // The profile is set only while the type has none, so an existing type keeps its profile
        // whatever code is passed. getReference links the profile by its code without reading its
        // fields. A null profile code leaves a new type without a profile.
        if (type.getProfile() == null && profileCode != null) {
            type.setProfile(em.getReference(DomainProfile.class, profileCode));
        }
        typeDao.save(type);
        // setAsRoot runs after the save because it needs the type's generated id. refresh then
        // reloads the entity, so toDto reads the root flag as stored.
        if (domainType.isRootType()) {
            setAsRoot(type.getId(), profileCode);
            em.refresh(type);
        }
        return toDto(type);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainTypeDto> getTypesForProfile(String profileCode) {
        // With no profile code, the types come from the local query and archived ones are dropped.
        // With a code, the DAO returns DTOs directly.
        return profileCode != null ? typeDao.findAllByProfile(profileCode)
                : typesWithoutProfile().stream().filter(t -> !t.isArchive()).map(this::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainTypeDto> getTypes(String profileCode) {
        // Unlike getTypesForProfile, neither branch filters out archived types.
        List<DomainType> types = profileCode != null ? typeDao.findAllEntityByProfileIncludingArchive(profileCode) : typesWithoutProfile();
        return types.stream().map(this::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public DomainTypeDto getType(String profileCode, String code) {
        return typeDao.findByCodeAndProfile(code, profileCode);
    }

    @Override
    public void remove(DomainTypeDto dto) {
        DomainType type = loadType(dto.getId());
        // Active elements of the type decide the path. Any at all send the request to schedule,
        // which throws or records a DELETE_DOMAIN_TYPE action; the type is not archived now.
        List<DomainElement> elements = elementDao.findAllByActiveDomainTypes(List.of(type));
        if (!elements.isEmpty()) {
            schedule(elements, type.getId(), WorkSessionActionType.DELETE_DOMAIN_TYPE, "domain type " + type.getCode());
            return;
        }
        // One timestamp serves both calls, so the type and its attributes get the same suffix. For
        // example, getTime() of 1500 gives "_1500" on each. The attributes are archived before the
        // type.
        Date now = new Date();
        attributeDao.markAsArchiveByTypeId(type.getId(), now, suffix(now));
        typeDao.markAsArchive(type.getId(), now, suffix(now));
    }

    @Override
    public void setAsRoot(Integer typeId, String profileCode) {
        // The profile's previous root is cleared before this type is marked, so the new flag is
        // set after the clearing.
        typeDao.removePreviousRoot(profileCode);
        typeDao.setRoot(typeId);
    }

    @Override
    @Transactional(readOnly = true)
    public DomainTypeCollectionDto getCollection(String typeId, int id) {
        // The lookup uses only the collection id. A missing id gives null rather than an
        // exception.
        return collectionDao.findById(id).map(this::toDto).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainTypeCollectionDto> getCollectionList(Integer typeId) {
        return collectionDao.findAllByTypeId(typeId);
    }

    @Override
    public DomainTypeCollectionDto save(DomainTypeCollectionDto collectionDto) {
        // Same new-or-existing rule as saveHeader. An existing id that cannot be found throws
        // before any field is changed.
        DomainTypeCollection collection = isNew(collectionDto.getId()) ? new DomainTypeCollection()
                : collectionDao.findById(collectionDto.getId()).orElseThrow(() -> notFound("collection", collectionDto.getId()));
        // Both the owning type and the target type must exist; loadType throws otherwise. The
        // returned DTO reads the target's code, name and nature.
        collection.setType(loadType(collectionDto.getTypeId()));
        collection.setCollectionType(loadType(collectionDto.getCollectionTypeId()));
        collection.setCode(collectionDto.getCode());
        collection.setName(collectionDto.getName());
        collection.setMultiple(collectionDto.isMultiple());
        collection.setVisible(collectionDto.isVisible());
        collection.setCollOrder(collectionDto.getCollOrder());
        return toDto(collectionDao.save(collection));
    }

    @Override
    public void remove(DomainTypeCollectionDto dto) {
        DomainTypeCollection collection = collectionDao.findById(dto.getId()).orElseThrow(() -> notFound("collection", dto.getId()));
        // Mirrors removal of a type. Active elements of the collection make schedule throw or
        // record a DELETE_DOMAIN_TYPE_COLLECTION action. Only the collection itself is archived
        // here.
        List<DomainElement> elements = elementDao.findAllByActiveTypeCollections(List.of(collection));
        if (!elements.isEmpty()) {
            schedule(elements, collection.getId(), WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION, "domain collection " + collection.getCode());
            return;
        }
        Date now = new Date();
        collectionDao.markAsArchive(collection.getId(), now, suffix(now));
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainTypeCollectionDto> getAllTypeCollections(String profileCode) {
        return collectionDao.findCollectionInProfile(profileCode).stream().map(this::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public DomainTypeAttributeDto getAttribute(String typeId, int id) {
        // Looks up by attribute id only, and returns null when nothing is found.
        return attributeDao.findById(id).map(this::toDto).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainTypeAttributeDto> getAttributeList(Integer typeId) {
        return attributeDao.findAllByTypeId(typeId);
    }

    /**
     * Callers pass a profile code: the attributes of every type of the profile, keyed
     * typeId + "-" + attributeCode.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, DomainTypeAttributeDto> getAllAttributesByTypeIdAndCode(String typeCode) {
        // Keys look like "7-color" for attribute color of type 7. If two attributes give the same
        // key, the first one wins. LinkedHashMap keeps the DAO's order.
        return attributeDao.findAttributesInProfile(typeCode).stream()
                .map(this::toDto)
                .collect(Collectors.toMap(a -> a.getTypeId() + "-" + a.getCode(), Function.identity(), (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Clears the default value of the attribute; returns the number of elements that hold a value
     * of their own for it.
     */
    @Override
    public int clearAttribute(DomainTypeAttributeDto attribute, String profileCode) {
        // The default is cleared first. The count then asks the element service which elements
        // still hold this attribute.
        attributeDao.clearDefaultValue(attribute.getId(), new Date());
        return domainElementService.findAllElementsWithAttr(attribute.getId()).size();
    }

    @Override
    public void remove(DomainTypeAttributeDto dto) {
        Date now = new Date();
        // Attribute removal archives at once, with no usage check and no work-session scheduling,
        // unlike types and collections.
        attributeDao.markAsArchive(dto.getId(), now, suffix(now));
    }

    /**
     * Saves the attribute definition; the action tells which elements of the type get the new
     * default value as their own value, compared with the previous default (the third argument).
     */
    @Override
    public DomainTypeAttributeDto save(DomainTypeAttributeDto attribute, DomainTypeAttributeActions actions, DomainTypeValueDto value, String profileCode) {
        DomainTypeAttribute entity;
        if (isNew(attribute.getId())) {
            // A new attribute is the mapper's entity as it is. For an existing one, only the
            // fields listed below are copied from a mapper-built entity onto the loaded one, and
            // every other stored field keeps its value.
            entity = attributeMapper.toEntity(attribute);
        } else {
            entity = attributeDao.findById(attribute.getId()).orElseThrow(() -> notFound("attribute", attribute.getId()));
            DomainTypeAttribute source = attributeMapper.toEntity(attribute);
            entity.setAttrtype(source.getAttrtype());
            entity.setDefaultRefType(source.getDefaultRefType());
            entity.setDefaultRefName(source.getDefaultRefName());
            entity.setCode(source.getCode());
            entity.setName(source.getName());
            entity.setAttrOrder(source.getAttrOrder());
            entity.setGroupName(source.getGroupName());
            entity.setGroupOrder(source.getGroupOrder());
            entity.setDescription(source.getDescription());
        }
        // The owning type is set in both cases and must exist.
        entity.setType(loadType(attribute.getTypeId()));
        // The save comes before applyDefault, which reads the new default from this entity.
        attributeDao.save(entity);
        // Null, NO_CHANGES and ADD_NEW_DEFAULT leave elements untouched. Every other action goes
        // to applyDefault.
        if (actions != null && actions != DomainTypeAttributeActions.NO_CHANGES && actions != DomainTypeAttributeActions.ADD_NEW_DEFAULT) {
            applyDefault(entity, actions, value, profileCode);
        }
        return toDto(entity);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isUniqueCodeInCollection(int typeId, String code, int id) {
        // True only when the DAO count for this type, code and id is zero.
        return collectionDao.countBy(typeId, code, id) == 0;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isUniqueCodeInAttribute(Integer typeId, String code, int id) {
        return attributeDao.countBy(typeId, code, id) == 0;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isUniqueCode(String profileCode, String code, int id) {
        return typeDao.countByCode(profileCode, code, id) == 0;
    }

    @Override
    public void saveCollectionOrder(Integer typeId, List<Integer> sortedIds) {
        // Each id's position in the list becomes its order, counted from 0. An id with no
        // collection is skipped but still uses up its position: for [5, 9, 3] with 9 missing, 5
        // gets 0 and 3 gets 2. There is no save call, because the loaded entities are managed in
        // the transaction and the setter changes are written at flush.
        for (int i = 0; i < sortedIds.size(); i++) {
            int order = i;
            collectionDao.findById(sortedIds.get(i))
                    .filter(c -> c.getType().getId() == typeId)
                    .ifPresent(c -> c.setCollOrder(order));
        }
    }

    @Override
    public void saveAttributeOrder(Integer typeId, List<Integer> sortedIds) {
        // Same position-to-order rule as saveCollectionOrder, applied to attributes.
        for (int i = 0; i < sortedIds.size(); i++) {
            int order = i;
            attributeDao.findById(sortedIds.get(i))
                    .filter(a -> a.getType().getId() == typeId)
                    .ifPresent(a -> a.setAttrOrder(order));
        }
    }

    /**
     * A type cannot go while another collection still holds elements of it (TYPE_ERROR), while
     * elements of it are bound to region versions (REGION_ERROR), or when it is the root of a
     * profile that has other types (CONFIGURATION_ERROR).
     */
    @Override
    @Transactional(readOnly = true)
    public DomainTypeValidationResultHolder isTypeValidToRemove(DomainTypeDto dto, String profile) {
        DomainType type = loadType(dto.getId());
        // The root check runs first, so a root type in a profile with more than one type is
        // refused before any usage is looked at.
        if (type.isRootType() && typeDao.countBy(profile) > 1) {
            return new DomainTypeValidationResultHolder(false, ValidationStatus.CONFIGURATION_ERROR);
        }
        // Usage means a non-archived collection that targets this type and still has active
        // elements.
        List<DomainTypeCollection> usages = collectionDao.findAllByCollectionTypeInAndArchiveFalse(List.of(type));
        if (!usages.isEmpty() && !elementDao.findAllByActiveTypeCollections(usages).isEmpty()) {
            // REGION_ERROR wins if any one of those collections has an element assigned to a
            // region. Otherwise the result is TYPE_ERROR.
            boolean inRegion = usages.stream().anyMatch(c -> elementDao.getNumberOfAssignedToRegionElementsByCollectionId(c.getId()) > 0);
            return new DomainTypeValidationResultHolder(false, inRegion ? ValidationStatus.REGION_ERROR : ValidationStatus.TYPE_ERROR);
        }
        return new DomainTypeValidationResultHolder(true, ValidationStatus.SUCCESS);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isNoRootSet(String profileCode) {
        // True when the DAO counts zero root types for the profile.
        return typeDao.countRoot(profileCode) == 0;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, List<String>> getAttributeOrder(Integer typeId) {
        // Groups appear in the order they are first met in the DAO's result, and attributes
        // without a group sit under the null key. For example, (g1,a), (null,b), (g1,c) gives
        // {g1=[a,c], null=[b]}.
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (DomainTypeAttribute attribute : attributeDao.findByTypeOrdered(typeId)) {
            result.computeIfAbsent(attribute.getGroupName(), g -> new ArrayList<>()).add(attribute.getCode());
        }
        return result;
    }

    @Override
    public void saveAttributeOrder(Integer typeId, List<String> groups, Map<String, List<String>> attributeOrder) {
        Date now = new Date();
        // The position of a group in groups becomes its group order. A null group needs its own
        // DAO update.
        for (int i = 0; i < groups.size(); i++) {
            String group = groups.get(i);
            if (group == null) {
                attributeDao.updateNullGroupOrder(typeId, i, now);
            } else {
                attributeDao.updateGroupOrder(typeId, group, i, now);
            }
            // A null group finds the null key that getAttributeOrder produces. A group with no
            // entry in the map gets no attribute updates.
            List<String> codes = attributeOrder.getOrDefault(group, List.of());
            // Attribute order starts again at 0 within each group, and attributes are matched by
            // type and code.
            for (int j = 0; j < codes.size(); j++) {
                attributeDao.updateAttributeOrder(typeId, codes.get(j), j, now);
            }
        }
    }

    @Override
    public void archive(List<Integer> selectedTypes) {
        // Every selected type is archived straight away with one shared timestamp. There is no
        // usage check or scheduling, unlike remove(DomainTypeDto). Each type's attributes go
        // before the type.
        Date now = new Date();
        for (Integer typeId : selectedTypes) {
            attributeDao.markAsArchiveByTypeId(typeId, now, suffix(now));
            typeDao.markAsArchive(typeId, now, suffix(now));
        }
    }

    @Override
    public void removeAll(String profileCode) {
        // Attributes and collections are deleted before the types they belong to.
        attributeDao.deleteAllInProfile(profileCode);
        collectionDao.deleteAllInProfile(profileCode);
        typeDao.deleteAllInProfile(profileCode);
    }

    @Override
    public void removeAllWithoutRoot(String profileCode) {
        // Only the root type is kept; archived non-root types are deleted as well. When the list
        // is empty, the method returns before any other query or delete.
        List<DomainType> others = typeDao.findAllEntityByProfileIncludingArchive(profileCode).stream()
                .filter(t -> !t.isRootType())
                .collect(Collectors.toList());
        if (others.isEmpty()) {
            return;
        }
        // Collections are gathered from both the subTypes and the collections of each type being
        // deleted.
        List<DomainTypeCollection> collections = new ArrayList<>();
        for (DomainType type : others) {
            collections.addAll(type.getSubTypes());
            collections.addAll(type.getCollections());
        }
        // read before any delete: a query flushes, and the types' cascade must not meet flushed deletes
        List<DomainTypeAttribute> attributes = others.stream().flatMap(type -> attributeDao.findByType(type).stream()).toList();
        // The same collection can be gathered more than once, and distinct() drops the repeats.
        // Collections are deleted first, then attributes, then the types.
        collectionDao.deleteAll(collections.stream().distinct().collect(Collectors.toList()));
        attributeDao.deleteAll(attributes);
        typeDao.deleteAll(others);
    }

    /**
     * Elements still using the type or collection must all be on their way out in the caller's
     * session; the archiving then waits for the publish.
     */
    private void schedule(List<DomainElement> elements, int objectId, WorkSessionActionType actionType, String what) {
        // Scheduling needs a current work session and, for every element, a session copy found by
        // its base element id. If one element lacks it, the whole removal fails. For example, 3
        // elements with 2 found throws "used by 3 domain element(s)".
        boolean allRemovedInSession = workSessionService.getWorkSession(false) != null && elements.stream()
                .allMatch(e -> workSessionService.findElementByBaseElementId(MpElementType.DOMAIN_OBJECT, e.getId()) != null);
        if (!allRemovedInSession) {
            throw new OblevikIllegalStateException("Cannot remove " + what + ": it is used by " + elements.size() + " domain element(s)");
        }
        // The action stores the object id and action type for the current session. Nothing is
        // archived in this call.
        actionDao.save(actionFactory.createForCurrentSession(objectId, actionType));
    }

    private void applyDefault(DomainTypeAttribute attribute, DomainTypeAttributeActions action, DomainTypeValueDto oldDefault, String profileCode) {
        // The new default comes from the just-saved entity. The old default is the value the
        // caller passed to save.
        DomainTypeValueDto newDefault = new DomainTypeValueDto(attribute.getDefaultRefType(), attribute.getDefaultRefName());
        List<DomainElement> elements = elementDao.findAllByActiveDomainTypes(List.of(attribute.getType()));
        for (DomainElement element : elements) {
            // own is the element's entry for this attribute, matched by attribute id, or null when
            // the element has none.
            DomainElementDto dto = elementConverter.toCompleteDto(element, true);
            DomainElementAttributeDto own = dto.getAttributes().stream()
                    .filter(a -> Objects.equals(a.getId(), attribute.getId()))
                    .findFirst().orElse(null);
            // With a null old default, equalsOld is always false. SET_ONLY_EQUAL_TO_OLD then
            // changes nothing, and SET_NOT_EQUAL_TO_OLD changes every non-empty element.
            boolean empty = own == null || own.getRefType() == null;
            boolean equalsOld = !empty && oldDefault != null
                    && new DomainTypeValueDto(own.getRefType(), own.getRefName()).equals(oldDefault);
            // An example with SET_EMPTY_OR_EQUAL_TO_OLD and an old default of (X,"a"). An element
            // with no value is updated, and so is one holding (X,"a"). One holding (X,"b") is left
            // alone.
            boolean apply = switch (action) {
                case SET_ONLY_FOR_EMPTY -> empty;
                case SET_ONLY_EQUAL_TO_OLD -> equalsOld;
                case SET_EMPTY_OR_EQUAL_TO_OLD -> empty || equalsOld;
                case SET_NOT_EQUAL_TO_OLD -> !empty && !equalsOld;
                case SET_TO_ALL -> true;
                default -> false;
            };
            if (!apply) {
                continue;
            }
            // Work on a copy of the list so the DTO's own list is not modified. The element's old
            // entry is swapped for one carrying the attribute definition, with the new default as
            // its value in the last two arguments.
            List<DomainElementAttributeDto> attributes = new ArrayList<>(dto.getAttributes());
            attributes.remove(own);
            attributes.add(new DomainElementAttributeDto(attribute.getId(), attribute.getGroupName(), attribute.getCode(),
                    attribute.getName(), attribute.getDescription(), attribute.getDefaultRefType(), attribute.getDefaultRefName(),
                    attribute.getAttrOrder(), newDefault.getRefType(), newDefault.getRefName()));
            // Saved one element at a time through the element service under the given profile.
            domainElementService.saveAttributes(dto, attributes, profileCode);
        }
    }

    private List<DomainType> typesWithoutProfile() {
        // Types without a profile, archived ones included, sorted by code.
        return em.createQuery("from DomainType dt where dt.profile is null order by dt.code", DomainType.class).getResultList();
    }

    private DomainType loadType(Integer id) {
        return typeDao.findById(id).orElseThrow(() -> notFound("type", id));
    }

    private static OblevikIllegalStateException notFound(String what, Integer id) {
        return new OblevikIllegalStateException("Domain " + what + " not found with id: " + id);
    }

    private static boolean isNew(Integer id) {
        // For example, an id of 0 or -1 sent by a client creates a new record instead of loading
        // one.
        return id == null || id <= 0;
    }

    private static String suffix(Date date) {
        // Epoch milliseconds, for example 1500 gives "_1500".
        return "_" + date.getTime();
    }

    private DomainTypeDto toDto(DomainType type) {
        return new DomainTypeDto(type.getId(), type.getCode(), type.getName(), type.getTypeNature(), type.isRootType(),
                type.getCreatedBy(), type.getCreatedDate(), type.getModifiedBy(), type.getModifiedDate(), type.getDescription());
    }

    private DomainTypeCollectionDto toDto(DomainTypeCollection c) {
        // The owning type and the target type must both be set, or this throws
        // NullPointerException.
        DomainType target = c.getCollectionType();
        return new DomainTypeCollectionDto(c.getId(), c.getCode(), c.getName(), c.isMultiple(), c.isVisible(), c.getCollOrder(),
                c.getCreatedDate(), c.getCreatedBy(), c.getModifiedDate(), c.getModifiedBy(), target.getCode(), target.getName(),
                target.getTypeNature(), c.getType().getId(), target.getId());
    }

    private DomainTypeAttributeDto toDto(DomainTypeAttribute a) {
        // The attribute's type must be set; its code, name and id are copied into the DTO.
        DomainType type = a.getType();
        return new DomainTypeAttributeDto(a.getId(), a.getCode(), a.getName(), a.getAttrtype(), a.getAttrOrder(), a.getDefaultRefType(),
                a.getDefaultRefName(), a.getGroupName(), a.getGroupOrder(), a.getCreatedDate(), a.getCreatedBy(), a.getModifiedDate(),
                a.getModifiedBy(), type.getCode(), type.getName(), type.getId(), a.getDescription());
    }
}
