/*
 * Answers read queries over a profile's domain tree, mostly from the StudioDomainCache installed
 * by setup and partly from DAOs for complete element DTOs, collections and types. Cache-backed
 * methods fetch the tree's root by path, search it with walk or with findById built on walk, and
 * map the hits to DTOs through toBasic, toTreeElement, toReference or toCached, each finished by
 * fill. Every cache access first tests the cache field for null, and the field is replaced only as
 * a whole by setup. Changes are not applied to cached trees: removeFromCache, reloadChild and
 * invalidateCache only drop trees so the cache rebuilds them.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.domain.StudioDomainCache;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementCachedDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.domain.DomainTreeElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.service.converter.DomainElementConverter;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the domain tree from the runtime cache handed over at start (setup). Paths are
 * "/collection[code]/..." ("/" is the root); an attribute path is an object path followed by
 * "." and the attribute code. Before setup every lookup finds nothing.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DomainCacheServiceImpl implements DomainCacheService {

    /**
     * Path of the root object; it is used to fetch whole trees and as the object part of an
     * attribute path that has none.
     */
    private static final String ROOT_PATH = "/";

    private final DomainElementDao deDao;
    private final DomainTypeDao typeDao;
    private final DomainTypeCollectionDao collectionDao;
    private final DomainElementConverter converter;

    /**
     * Volatile so that a cache installed by setup on one thread is seen by request threads without
     * locking.
     */
    private volatile StudioDomainCache cache;

    @Override
    public void setup(StudioDomainCache cache) {
        this.cache = cache;
    }

    @Override
    public List<DomainElementBasicDto> findCollectionElements(DomainObjectImpl domainRegionVersion, String currentRootCode, String profileCode, String currentProfileCode) {
        // Works on an already resolved region-version object and ignores all three code arguments
        // except currentRootCode, which names the collection whose children are listed.
        if (domainRegionVersion == null) {
            return List.of();
        }
        return domainRegionVersion.getChildren(currentRootCode).stream()
                .map(child -> toBasic((DomainObjectImpl) child))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public DomainElementDto getCompleteDomainElement(String profileCode, String elementCode) {
        // The element code is used as the path for the cache lookup; the cached object supplies
        // only the id, and the complete DTO is then loaded from the database by that id.
        DomainObjectImpl object = object(cache == null ? null : cache.getDomain(profileCode, elementCode));
        // Null comes back when there is no cache, no object at the path, or no id on it; a
        // database miss on the id also gives null below.
        if (object == null || object.getId() == null) {
            return null;
        }
        return deDao.findById(object.getId()).map(e -> converter.toCompleteDto(e, true, true)).orElse(null);
    }

    /**
     * The collections of the profile's root type, in their order (the flag changes nothing here).
     */
    @Override
    @Transactional(readOnly = true)
    public List<DomainTreeElementDto> findCollectionOfRootType(boolean includeProfileAndContent, String profileCode, String currentProfileCode) {
        // Read from the database through the collection DAO, not from the cache;
        // currentProfileCode is not used.
        return collectionDao.findCollectionOfRootType(profileCode);
    }

    @Override
    public List<DomainTreeElementDto> findCollectionElements(String type, Integer parentId, String profileCode) {
        // The profile code also serves as the current profile code.
        return findCollectionElements(type, parentId, profileCode, profileCode);
    }

    /**
     * The elements of the collection (by code) under the element of the given id; a null id
     * means the root.
     */
    @Override
    public List<DomainTreeElementDto> findCollectionElements(String collectionCode, Integer parentId, String profileCode, String currentProfileCode) {
        // The root comes from the cache; a given parent id is searched with findById, which walks
        // the whole tree, so the cost grows with the tree's size.
        DomainObjectImpl root = getDomainForProfile(profileCode, currentProfileCode);
        DomainObjectImpl parent = parentId == null ? root : findById(root, parentId);
        // The parent is null when there is no cache or the id is not in the tree, and the result
        // is then an empty list.
        if (parent == null) {
            return List.of();
        }
        return parent.getChildren(collectionCode).stream()
                .map(child -> toTreeElement((DomainObjectImpl) child, parent.getTypeCode()))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainTreeElementDto> findSubCollections(String type, String profileCode) {
        // Looked up in the database; an unknown type code for the profile gives an empty list.
        DomainTypeDto domainType = typeDao.findByCodeAndProfile(type, profileCode);
        if (domainType == null) {
            return List.of();
        }
        return collectionDao.findAllByTypeId(domainType.getId()).stream()
                .map(c -> new DomainTreeElementDto(c.getId(), c.getCode(), c.getName(), c.isVisible(), c.isMultiple(),
                        c.getCode(), type).withOrder(c.getCollOrder()))
                .collect(Collectors.toList());
    }

    @Override
    public List<DomainTreeElementDto> findSubCollections(DomainObjectImpl domainObjectImpl) {
        List<DomainTreeElementDto> result = new ArrayList<>();
        // Orders are numbered 0, 1, 2 and so on, following the order of the type's child types;
        // for example, three child types get orders 0, 1 and 2.
        int order = 0;
        for (DomainObjectType type : subTypes(domainObjectImpl)) {
            // Every entry is marked visible; the id is -1 when the type is not a
            // DomainObjectTypeImpl or has no id.
            result.add(new DomainTreeElementDto(typeId(type), type.getCode(), type.getName(), true, multiple(type),
                    type.getCode(), domainObjectImpl.getTypeCode()).withOrder(order++));
        }
        return result;
    }

    /**
     * The collections of the object's type (or only the one of the given code when it is not
     * blank), each with the number of the object's children in it.
     */
    @Override
    public List<DomainElementCollectionDto> findElementSubCollections(DomainObjectImpl domainObjectImpl, String type) {
        List<DomainElementCollectionDto> result = new ArrayList<>();
        int order = 0;
        for (DomainObjectType collection : subTypes(domainObjectImpl)) {
            // A skipped collection does not advance the counter, so the returned orders still run
            // 0, 1, 2 without gaps.
            if (StringUtils.isNotBlank(type) && !type.equals(collection.getCode())) {
                continue;
            }
            int children = domainObjectImpl.getChildren(collection.getCode()).size();
            result.add(new DomainElementCollectionDto(typeId(collection), collection.getCode(), collection.getName(), true,
                    multiple(collection), collection.getCode(), domainObjectImpl.getTypeCode(), true, children).withOrder(order++));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public DomainTreeElementDto getCollection(String type, String profileCode, String currentProfileCode) {
        // Picks the first root-type collection whose code equals the given type; null when none
        // matches. currentProfileCode is not used.
        return collectionDao.findCollectionOfRootType(profileCode).stream()
                .filter(c -> Objects.equals(c.getCode(), type))
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<DomainObjectType> getRootCollection(String profileCode) {
        return cache == null ? List.of() : cache.getRootCollection(profileCode);
    }

    @Override
    public boolean hasRootInCache(String profileCode) {
        return cache != null && cache.hasRootInCache(profileCode);
    }

    /**
     * { collection code (String), collection visible (Boolean) } of the element's collection, or
     * null when there is no such element.
     */
    @Override
    @Transactional(readOnly = true)
    public Object[] findCollectionCodeAndVisibility(Integer parentId, String profileCode) {
        // A null id gives null without a database call.
        DomainElement element = parentId == null ? null : deDao.findOneWithCollectionData(parentId);
        if (element == null) {
            return null;
        }
        DomainTypeCollection collection = element.getCollection();
        return new Object[]{collection.getCode(), collection.isVisible()};
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> findElementsOfCollectionType(String profileCode, String collectionType) {
        // Loads every type of the profile and filters by code in memory, so every type with that
        // code is kept, whether one or several.
        List<DomainType> types = typeDao.findAllEntityByProfile(profileCode).stream()
                .filter(t -> Objects.equals(t.getCode(), collectionType))
                .collect(Collectors.toList());
        if (types.isEmpty()) {
            return List.of();
        }
        // Uses the two-argument toCompleteDto form, unlike the three-argument form used elsewhere
        // in this class.
        return deDao.findAllByActiveDomainTypes(types).stream()
                .map(e -> converter.toCompleteDto(e, false))
                .collect(Collectors.toList());
    }

    @Override
    public List<DomainReferenceDto> findElementsToCopy(String profileCode, String code, String collectionCode, String regionCode) {
        // Copies the ordered set into a list, keeping the order in which walk found the elements.
        return new ArrayList<>(findElementsToReference(profileCode, code, collectionCode, regionCode));
    }

    /**
     * The elements of the profile sitting in a collection of the given code, other than the
     * element of the given code, restricted to the region when one is given.
     */
    @Override
    public Set<DomainReferenceDto> findElementsToReference(String profileCode, String elementCode, String collectionCode, String regionCode) {
        // A LinkedHashSet keeps walk order and drops DTOs that are equal by DomainReferenceDto's
        // equality.
        Set<DomainReferenceDto> result = new LinkedHashSet<>();
        walk(getDomainForProfile(profileCode, profileCode), object -> {
            // The root is never a candidate, and an object without a region passes any region
            // filter; for example, with regionCode "X", an object whose region is null is included
            // and one in region "Y" is not.
            if (!object.isRoot() && Objects.equals(object.getCollectionCodeOrNull(), collectionCode)
                    && !Objects.equals(object.getCode(), elementCode)
                    && (StringUtils.isBlank(regionCode) || object.getRegion() == null
                    || regionCode.equals(object.getRegion().getRegionCode()))) {
                result.add(toReference(object));
            }
        });
        return result;
    }

    @Override
    public List<DomainAttribute> findAllAttributesForCurrentProfileCode(String profileCode) {
        List<DomainAttribute> result = new ArrayList<>();
        walk(getDomainForProfile(profileCode, profileCode), object -> {
            // Collects both static and dynamic attributes of every object walk visits, the root
            // included, with no removal of duplicates.
            result.addAll(object.getAttributes());
            result.addAll(object.getDynamicAttributes());
        });
        return result;
    }

    @Override
    public List<DomainAttribute> findAllAttributesWithTypeDefaults(Set<String> typeCodes, String profileCode) {
        List<DomainAttribute> result = new ArrayList<>();
        walk(getDomainForProfile(profileCode, profileCode), object -> {
            // Only static attributes are collected here, and only from objects whose type code is
            // in the given set.
            if (typeCodes.contains(object.getTypeCode())) {
                result.addAll(object.getAttributes());
            }
        });
        return result;
    }

    @Override
    public DomainAttribute findAttributeOrThrow(String code, String profileCode) {
        // An empty result becomes an OblevikIllegalStateException naming the attribute path and
        // the profile.
        return findAttribute(code, profileCode)
                .orElseThrow(() -> new OblevikIllegalStateException("Domain attribute not found: " + code + " (profile " + profileCode + ")"));
    }

    /**
     * The attribute at the path ("/coll[code]/....attr"; first argument) in the profile (second
     * argument).
     */
    @Override
    public Optional<DomainAttribute> findAttribute(String code, String code1) {
        if (code == null || cache == null) {
            return Optional.empty();
        }
        // The separator is the last dot, and it must come after the last ']' so that a dot inside
        // a bracketed code is not taken for it. For example, "/c[a.b]" gives empty, while
        // "/c[a.b]/x[d].name" splits into the object path "/c[a.b]/x[d]" and the attribute "name".
        int dot = code.lastIndexOf('.');
        if (dot < 0 || dot < code.lastIndexOf(']')) {
            return Optional.empty();
        }
        // An empty object part falls back to the root path; for example, ".name" has its dot at
        // index 0, so the object path is "" and becomes "/".
        DomainObject object = cache.getDomain(code1, StringUtils.defaultIfEmpty(code.substring(0, dot), ROOT_PATH));
        // A missing object or a null attribute both give an empty Optional.
        return object == null ? Optional.empty() : Optional.ofNullable(object.getAttribute(code.substring(dot + 1)));
    }

    @Override
    public DomainElementDto getHead(String profileCode, String elementCode) {
        // The profile code doubles as the current profile and no region version is given, so the
        // user's region versions decide what is seen.
        return getHead(profileCode, elementCode, profileCode, null);
    }

    @Override
    public DomainElementDto getHead(String profileCode, String elementCode, String currentProfile) {
        return getHead(profileCode, elementCode, currentProfile, null);
    }

    /**
     * The head element at the path (second argument) as the current user's region versions (or
     * the given version) see it; null when there is none.
     */
    @Override
    public DomainElementDto getHead(String profileCode, String elementCode, String currentProfile, RegionVersionIdentifier regionVersionIdentifier) {
        if (cache == null) {
            return null;
        }
        // The current user's name from LoginHelper selects the head tree the cache returns for
        // that user and path.
        DomainObjectImpl object = object(cache.getHeadDomain(profileCode, LoginHelper.getCurrentUserName(), elementCode, regionVersionIdentifier));
        // A lookup that lands on the root is treated as "no element", so the root path never
        // yields a head DTO.
        return object == null || object.isRoot() ? null : toCached(object, profileCode);
    }

    /**
     * Whether the element of the given id lies under the object at the parent path in the head
     * tree the user's region versions see (arguments: profile, user, parent path, child id).
     */
    @Override
    public boolean containsChild(String profileCode, String code, String code1, int i) {
        if (cache == null) {
            return false;
        }
        // The second argument is passed to the cache as the user and the third as the path of the
        // parent.
        DomainObjectImpl parent = object(cache.getHeadDomain(profileCode, code, code1));
        // findById includes the parent itself in its walk, so the last test keeps an id equal to
        // the parent's own from counting as a child; for example, passing the parent's own id
        // gives false.
        return parent != null && findById(parent, i) != null && !Objects.equals(parent.getId(), i);
    }

    @Override
    public DomainObjectImpl getDomain(String currentProfileCode, String profileCode) {
        // The two arguments are swapped on the way through: this method takes (current, profile)
        // and getDomainForProfile takes (profile, current).
        return getDomainForProfile(profileCode, currentProfileCode);
    }

    /**
     * The whole head tree; the root type and region filters are checked per element by
     * isFilterFulfilled.
     */
    @Override
    public DomainObjectImpl getHeadDomain(String currentProfileCode, String profileCode, String rootTypeCode, String regionCode) {
        // Only the profile code and the current user take part in the lookup; the current profile,
        // root type and region arguments are not used here.
        return cache == null ? null : object(cache.getHeadDomain(profileCode, LoginHelper.getCurrentUserName(), ROOT_PATH));
    }

    @Override
    public DomainObjectImpl getDomainForProfile(String profileCode, String currentProfileCode) {
        // The tree is looked up by profile code and the root path only; currentProfileCode is not
        // used.
        return cache == null ? null : object(cache.getDomain(profileCode, ROOT_PATH));
    }

    /**
     * Callers pass the path to read as the second argument (the root path for the whole
     * domain); the tree holds the elements of every region version.
     */
    @Override
    public DomainObjectImpl getDomainForProfileWithAllVersions(String profileCode, String currentProfileCode) {
        return cache == null ? null : object(cache.getDomainWithAllVersions(profileCode, currentProfileCode));
    }

    /**
     * Cached trees are immutable, so the profile's trees are dropped and rebuilt on next read.
     */
    @Override
    public void removeFromCache(String profileCode, String elementCode) {
        if (cache != null) {
            // The whole profile is invalidated whatever element code is given.
            cache.invalidateProfile(profileCode);
        }
    }

    @Override
    public void reloadChild(String profileCode, int parentId, String path, String currentProfileCode) {
        // Only the profile code has an effect; the path is passed on as the element code, which
        // removeFromCache does not use.
        removeFromCache(profileCode, path);
    }

    /**
     * True when the element lies in the region (blank: any) and under a root collection whose
     * element type is the given root type (blank: any).
     */
    @Override
    public boolean isFilterFulfilled(DomainTreeElementDto lastElement, String profileCode, String rootTypeCode, String regionCode) {
        // Searches the plain profile tree, not a user's head tree.
        DomainObjectImpl root = getDomainForProfile(profileCode, profileCode);
        DomainObjectImpl object = lastElement == null || lastElement.getId() == null ? null : findById(root, lastElement.getId());
        if (object == null) {
            return false;
        }
        // An element with no region passes any region filter, as does a blank region code.
        boolean regionOk = StringUtils.isBlank(regionCode) || object.getRegion() == null
                || regionCode.equals(object.getRegion().getRegionCode());
        DomainObjectImpl top = object;
        // Climbs parents until the next parent is the root or is not in the tree, so top ends as
        // the element directly under the root. Each step runs findById up to three times, each a
        // full walk. For example, with root → A → B, starting at B gives top A, and A's type code
        // is then tested.
        while (top.getParentId() != null && findById(root, top.getParentId()) != null && !findById(root, top.getParentId()).isRoot()) {
            top = findById(root, top.getParentId());
        }
        return regionOk && (StringUtils.isBlank(rootTypeCode) || rootTypeCode.equals(top.getTypeCode()));
    }

    @Override
    public Collection<DomainElementBasicDto> findAllElements(String profileCode) {
        List<DomainElementBasicDto> result = new ArrayList<>();
        walk(getDomainForProfile(profileCode, profileCode), object -> {
            // The root itself is left out, so an empty domain gives an empty list.
            if (!object.isRoot()) {
                result.add(toBasic(object));
            }
        });
        return result;
    }

    @Override
    public void invalidateCache() {
        if (cache != null) {
            cache.invalidate();
        }
    }

    private static DomainObjectImpl object(DomainObject object) {
        // A DomainObject of any other class makes this cast throw ClassCastException.
        return (DomainObjectImpl) object;
    }

    /**
     * Visits every object once (a referenced element shows up in several collections).
     */
    private static void walk(DomainObjectImpl root, Consumer<DomainObjectImpl> visitor) {
        if (root == null) {
            return;
        }
        // Membership is by identity, not equals, so an object reached through several parents is
        // visited once, while two distinct but equal objects are each visited.
        Set<DomainObjectImpl> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.Deque<DomainObjectImpl> todo = new java.util.ArrayDeque<>();
        todo.push(root);
        while (!todo.isEmpty()) {
            DomainObjectImpl object = todo.pop();
            if (seen.add(object)) {
                visitor.accept(object);
                // Children go on a stack, so the walk is depth-first and the last child pushed is
                // visited first; this sets the order of every list built from walk.
                object.getChildren().forEach(todo::push);
            }
        }
    }

    private static DomainObjectImpl findById(DomainObjectImpl root, Integer id) {
        // A one-element array holds the match because the lambda cannot assign a local variable;
        // the first match is kept, but the walk still runs through the whole tree.
        DomainObjectImpl[] found = new DomainObjectImpl[1];
        walk(root, object -> {
            if (found[0] == null && Objects.equals(object.getId(), id)) {
                found[0] = object;
            }
        });
        return found[0];
    }

    private static List<DomainObjectType> subTypes(DomainObjectImpl object) {
        // A null object, or one without a type collection, gives an empty list.
        return object == null || object.getTypeCollection() == null ? List.of() : object.getTypeCollection().getChildrenTypes();
    }

    private static int typeId(DomainObjectType type) {
        // -1 marks a type with no usable id, including a null type, since instanceof is false for
        // null.
        return type instanceof DomainObjectTypeImpl impl && impl.getId() != null ? impl.getId() : -1;
    }

    private static boolean multiple(DomainObjectType type) {
        // False for null and for any type that is not a DomainObjectTypeImpl.
        return type instanceof DomainObjectTypeImpl impl && impl.isMultiple();
    }

    private static DomainTreeElementDto toTreeElement(DomainObjectImpl object, String parentTypeCode) {
        DomainObjectType collection = object.getCollection();
        // Tree entries are always visible; the eighth argument is false and the last one tells
        // whether the object has children.
        return new DomainTreeElementDto(object.getId(), object.getCode(), object.getName(), true, multiple(collection),
                object.getCollectionCodeOrNull(), parentTypeCode, false, !object.getChildren().isEmpty());
    }

    private static DomainElementBasicDto toBasic(DomainObjectImpl object) {
        // The region version id and region code are both null when the object has no region.
        DomainElementBasicDto dto = new DomainElementBasicDto(object.getId(), object.getCode(), object.getName(), object.getDescription(),
                true, object.getRegion() != null ? object.getRegion().getRegionVersionId() : null,
                object.getRegion() != null ? object.getRegion().getRegionCode() : null);
        fill(dto, object);
        return dto;
    }

    private static DomainReferenceDto toReference(DomainObjectImpl object) {
        DomainReferenceDto dto = new DomainReferenceDto();
        dto.setId(object.getId());
        dto.setCode(object.getCode());
        dto.setName(object.getName());
        dto.setDescription(object.getDescription());
        dto.setHead(true);
        // The full path of the object, unlike toCached, which keeps only its parent's part.
        dto.setPath(object.getPath());
        if (object.getRegion() != null) {
            dto.setRegionVersionId(object.getRegion().getRegionVersionId());
            dto.setRegionCode(object.getRegion().getRegionCode());
        }
        fill(dto, object);
        return dto;
    }

    /**
     * The cached head knows the path of its parent (the element path without its last token).
     */
    private static DomainElementCachedDto toCached(DomainObjectImpl object, String profileCode) {
        DomainElementCachedDto dto = new DomainElementCachedDto();
        dto.setId(object.getId());
        dto.setCode(object.getCode());
        dto.setName(object.getName());
        dto.setDescription(object.getDescription());
        dto.setHead(true);
        dto.setProfileCode(profileCode);
        dto.setCollectionTypeCode(object.getTypeCode());
        dto.setMultiCollection(multiple(object.getCollection()));
        // For example, "/a[x]/b[y]" gives "/a[x]", and a top-level "/a[x]" gives the empty string.
        dto.setPath(StringUtils.substringBeforeLast(object.getPath(), "/"));
        if (object.getRegion() != null) {
            dto.setRegionVersionId(object.getRegion().getRegionVersionId());
            dto.setRegionCode(object.getRegion().getRegionCode());
            // Only the cached DTO carries the region version number.
            dto.setRegionNumber(object.getRegion().getVersionNumber());
        }
        fill(dto, object);
        return dto;
    }

    private static void fill(DomainElementBasicDto dto, DomainObjectImpl object) {
        // The collection id is -1 when the object's collection is not a DomainObjectTypeImpl.
        dto.setParentId(object.getParentId());
        dto.setCollectionCode(object.getCollectionCodeOrNull());
        dto.setCollectionId(typeId(object.getCollection()));
        // Tags are carried by name only; each TagDto is created without an id.
        if (object.getTagsName() != null) {
            object.getTagsName().forEach(name -> {
                io.oblevik.core.mp.api.dto.category.TagDto tag = new io.oblevik.core.mp.api.dto.category.TagDto();
                tag.setName(name);
                dto.addTag(tag);
            });
        }
    }
}
