/*
 * Writes and reads domain element entities through DAOs and the JPA EntityManager, applying every
 * change to a session copy. A write loads the element, gets its copy through editable (or builds a
 * new entity for creates, or an archived copy in removeEntity), changes it, and registers it with
 * WorkSessionService through register, which flushes first so the id and path exist in the
 * database. Reads take the session id from sessionId (-1 when there is none), and children merges
 * the children of a copy with those still under its head. copyOf and copyContent duplicate an
 * element with new attribute, extra attribute and reference rows. Reverting or dropping a copy
 * deletes it, and dropSessionCopy also deletes the non-head children created under it.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.dao.domain.DomainElementAttributeDao;
import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.dao.domain.DomainReferenceDao;
import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.dao.region.RegionVersionDao;
import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainElementAttribute;
import io.oblevik.core.domain.objects.DomainElementExtraAttr;
import io.oblevik.core.domain.objects.DomainReference;
import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementInfo;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionRebaseElement;
import io.oblevik.core.mp.service.converter.DomainElementConverter;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.model.DomainTokenResolver;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Domain element writes go through the caller's work session: a head element is never changed in
 * place, its session copy (head=false, copyFromId = head id) is; a removal is an archived session
 * copy. Each copy is registered as a DOMAIN_OBJECT session element whose code is the profile code
 * followed by the element path ("PROFILE/coll[code]/...").
 */
@Slf4j
@Service
@Transactional
@RequiredArgsConstructor
public class DomainElementServiceImpl implements DomainElementService {

    private final DomainElementDao deDao;
    private final DomainElementAttributeDao attributeDao;
    private final DomainReferenceDao referenceDao;
    private final DomainTypeCollectionDao collectionDao;
    private final RegionVersionDao regionVersionDao;
    private final WorkSessionService workSessionService;
    private final DomainElementConverter converter;
    private final DomainElementUtils domainElementUtils;

    /**
     * Container-injected EntityManager, used for getReference proxies that point at rows without
     * loading them and for JPQL queries.
     */
    @PersistenceContext
    private EntityManager em;

    @Override
    public DomainElementBasicDto save(DomainElementBasicDto element, String currentProfileCode) {
        // A null or non-positive id means a new element, which goes through the full import with
        // no matched element.
        if (element.getId() == null || element.getId() <= 0) {
            // A basic DTO is widened by copyToFull, which also carries its tags over.
            DomainElementDto dto = element instanceof DomainElementDto full ? full : copyToFull(element);
            return importCompleteElement(dto, null, currentProfileCode);
        }
        // For an existing element only code, name and description change, on its session copy;
        // attributes, extras, references and tags stay as they are.
        DomainElement copy = editable(load(element.getId()), currentProfileCode);
        applyBasics(copy, element);
        return converter.toCompleteDto(copy, true, true);
    }

    @Override
    public void remove(DomainElementBasicDto element, String currentProfileCode) {
        // load throws OblevikIllegalStateException when the id is unknown.
        removeEntity(load(element.getId()), currentProfileCode);
    }

    @Override
    public void removeElementAndReferences(DomainElementBasicDto element, List<DomainReferenceDto> references, String currentProfileCode) {
        DomainElement entity = load(element.getId());
        // References are deleted directly in the database only when the loaded entity is already a
        // session copy; for a head element they are left untouched here.
        if (!entity.isHead()) {
            for (DomainReferenceDto reference : references) {
                referenceDao.deleteReference(entity.getId(), reference.getPath(), reference.getCollectionId());
            }
        }
        removeEntity(entity, currentProfileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public String getFullPathToElement(Integer id, boolean useNameAttrValue) {
        StringBuilder path = new StringBuilder();
        // A null or unknown id leaves the loop at once and gives "/".
        DomainElement element = id == null ? null : deDao.findById(id).orElse(null);
        while (element != null) {
            String code = useNameAttrValue ? element.getName() : element.getCode();
            // Each ancestor's token is prepended, so the top ancestor comes first and the
            // element's own token comes last.
            path.insert(0, DomainTokenResolver.resolveFullToken(element.getCollection().getCode(), code));
            element = element.getParent();
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    /**
     * Drops the session copy the session element points at (the first argument), which restores
     * the head element. Children created under an updated copy move back under the head; the
     * session element itself is left to the caller.
     */
    @Override
    public void revertDomainElementModification(Integer id, MpOperation entityId, String currentProfileCode) {
        Optional<DomainElement> found = deDao.findById(id);
        // Nothing happens for a missing element or for a head, since only session copies are
        // reverted.
        if (found.isEmpty() || found.get().isHead()) {
            return;
        }
        DomainElement element = found.get();
        // The children move to the head before deleteElement runs, so they no longer hang under
        // the copy when it is deleted.
        if (element.getCopyFromId() != null) {
            // a bulk update, so the orphan removal of the copy's children list does not delete them
            em.createQuery("update DomainElement de set de.parent = :base where de.parent.id = :copyId")
                    .setParameter("base", em.getReference(DomainElement.class, element.getCopyFromId()))
                    .setParameter("copyId", element.getId())
                    .executeUpdate();
        }
        // deleteElement detaches the copy from its parent before deleting it.
        deleteElement(element);
    }

    @Override
    public void cloneObject(DomainElementDto element, String currentProfileCode) {
        DomainElement source = load(element.getId());
        // The clone is cut loose from the source: with no copyFromId it is registered as CREATE,
        // not as an update of the source.
        DomainElement clone = domainElementUtils.makeClone(element, source, source.getParent(), currentProfileCode);
        clone.setCopyFromId(null);
        clone.setProfile(source.getProfile());
        clone.setHead(false);
        clone.setWorkSessionId(workSessionService.openAndGetWorkSessionId());
        // Whatever makeClone put in the attributes and extras is discarded; copyContent then
        // rebuilds them from the source as new rows owned by the clone, and adds the source's
        // references too.
        clone.getAttributes().clear();
        clone.getExtraAttributes().clear();
        copyContent(source, clone);
        // Replaces each tag with a managed Tag reference loaded by id.
        resolveTags(clone);
        deDao.save(clone);
        // The base id is null because the clone has no head element.
        register(MpOperation.CREATE, clone, null, currentProfileCode);
    }

    @Override
    public DomainElementBasicDto saveAttributes(DomainElementDto element, List<DomainElementAttributeDto> attributes, String currentProfileCode) {
        DomainElement copy = editable(load(element.getId()), currentProfileCode);
        // Attributes are replaced as a whole on the session copy, and the returned DTO describes
        // that copy.
        replaceAttributes(copy, attributes);
        return converter.toCompleteDto(copy, true, true);
    }

    @Override
    public DomainElementBasicDto saveExtraAttr(DomainElementDto element, List<DomainElementExtraAttrDto> extraAttributes, String currentProfileCode) {
        DomainElement copy = editable(load(element.getId()), currentProfileCode);
        replaceExtraAttributes(copy, extraAttributes);
        return converter.toCompleteDto(copy, true, true);
    }

    /**
     * Creates the element as new in the caller's work session. The second argument is the id of
     * the element the import matched (null when none); a new element is created beside it, as
     * another version of the same code.
     */
    @Override
    public DomainElementDto importCompleteElement(DomainElementDto element, Integer parentId, String currentProfileCode) {
        // Every identity and session field the converter set is overwritten below, so the DTO's
        // id, head, archive and copy link do not carry over.
        DomainElement model = converter.toModel(element, null);
        model.setId(0);
        // The DTO's profile code wins over the current one; when both are null the profile is
        // null.
        model.setProfile(profile(element.getProfileCode() != null ? element.getProfileCode() : currentProfileCode));
        model.setHead(false);
        model.setArchive(false);
        model.setCopyFromId(null);
        model.setWorkSessionId(workSessionService.openAndGetWorkSessionId());
        // An unknown collection id throws. The parent is taken from the DTO's own parentId.
        model.setCollection(collectionDao.findById(element.getCollectionId())
                .orElseThrow(() -> new OblevikIllegalStateException("Domain collection not found with id: " + element.getCollectionId())));
        model.setParent(element.getParentId() == null ? null : load(element.getParentId()));
        model.setRegionVersion(regionVersion(element.getRegionVersionId()));
        // Attributes and extras from the converter are discarded and rebuilt, so the same
        // filtering as in an update applies; for example, an attribute with no refName is dropped.
        model.getAttributes().clear();
        model.getExtraAttributes().clear();
        replaceAttributes(model, element.getAttributes());
        replaceExtraAttributes(model, element.getExtraAttributes());
        // Tags without an id are ignored.
        setTags(model, element);
        // Saved before register, which flushes and then builds the path from the saved id.
        deDao.save(model);
        register(MpOperation.CREATE, model, null, currentProfileCode);
        return converter.toCompleteDto(model, true, true);
    }

    /**
     * Updates the element of the given id (the second argument) with the DTO's values, through
     * its session copy.
     */
    @Override
    public DomainElementDto updateElement(DomainElementDto element, Integer parentId, String currentProfileCode) {
        // A non-null second argument chooses the element; otherwise the DTO's own id does.
        Integer id = parentId != null ? parentId : element.getId();
        DomainElement copy = editable(load(id), currentProfileCode);
        applyBasics(copy, element);
        // The region changes only when the two ids differ. For example, copy region 5 and DTO 7
        // moves the copy and its session element to 7, DTO null clears the region, and both null
        // changes nothing.
        if (!Objects.equals(regionVersionId(copy), element.getRegionVersionId())) {
            copy.setRegionVersion(regionVersion(element.getRegionVersionId()));
            workSessionService.updateElementRegion(copy.getId(), copy.getRegionVersion());
        }
        replaceAttributes(copy, element.getAttributes());
        replaceExtraAttributes(copy, element.getExtraAttributes());
        // an import without a tags block hands over no tags: the element keeps its own then
        if (!element.getTags().isEmpty()) {
            setTags(copy, element);
        }
        copy.touch();
        return converter.toCompleteDto(copy, true, true);
    }

    @Override
    public void assignRegionVersions(List<Integer> elementIds, List<RegionVersionDto> targetRegions, ProcessProgressListener progressListener, String currentProfileCode) {
        if (progressListener != null) {
            // The listener is optional; the total is the number of element ids.
            progressListener.setHeadTotal(elementIds.size());
        }
        int position = 0;
        for (Integer elementId : elementIds) {
            DomainElement element = load(elementId);
            if (progressListener != null) {
                progressListener.processHeadPosition(position++, element.getCode());
            }
            // The first target region moves the element's session copy into it, and each further
            // target gets a separate new element registered as CREATE. For example, targets R1, R2
            // and R3 move the copy to R1 and create new elements in R2 and R3.
            for (int i = 0; i < targetRegions.size(); i++) {
                RegionVersion target = regionVersion(targetRegions.get(i).getId());
                if (i == 0) {
                    DomainElement copy = editable(element, currentProfileCode);
                    copy.setRegionVersion(target);
                    copy.touch();
                    workSessionService.updateElementRegion(copy.getId(), target);
                } else {
                    // The new version copies its content from the element loaded for this id, not
                    // from the session copy changed for the first target.
                    newVersionOf(element, target, currentProfileCode);
                }
            }
        }
    }

    @Override
    public DomainElementDto detachRegionFromProduct(Integer productId, String currentProfileCode) {
        // The region is cleared on both the session copy and its session element.
        DomainElement copy = editable(load(productId), currentProfileCode);
        copy.setRegionVersion(null);
        copy.touch();
        workSessionService.updateElementRegion(copy.getId(), null);
        return converter.toCompleteDto(copy, true, true);
    }

    /**
     * Each child becomes a reference of the element in the collection the child belongs to; the
     * third argument is the element's parent (unused, the path is built from the child).
     */
    @Override
    public void saveReferences(List<Integer> childIds, Integer elementId, Integer parentId, String currentProfileCode) {
        DomainElement copy = editable(load(elementId), currentProfileCode);
        for (Integer childId : childIds) {
            DomainElement child = load(childId);
            // The child's path comes from the database, and a reference counts as already present
            // when both the path and the collection id match.
            String path = getFullPathToElement(childId, false);
            boolean exists = copy.getReferences().stream()
                    .anyMatch(r -> r.getElementPath().equals(path) && r.getCollection().getId() == child.getCollection().getId());
            if (!exists) {
                // Only children without such a reference get a new one, so repeating the call adds
                // nothing twice.
                copy.getReferences().add(reference(copy, child.getCollection().getId(), path));
            }
        }
        copy.touch();
    }

    @Override
    public void remove(DomainReferenceDto reference, Integer regionVersionId, String currentProfileCode) {
        // The reference's parentId identifies the owning element; the regionVersionId argument is
        // not used.
        DomainElement copy = editable(load(reference.getParentId()), currentProfileCode);
        copy.getReferences().removeIf(r -> Objects.equals(r.getElementPath(), reference.getPath())
                && r.getCollection().getId() == reference.getCollectionId());
        copy.touch();
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> findPathsToReloadForReference(Integer referenceId) {
        // Gives two paths: the owning element's path and the path the reference points at. An
        // unknown reference id gives an empty list.
        return referenceDao.findById(referenceId)
                .map(r -> List.of(getFullPathToElement(r.getParent().getId(), false), r.getElementPath()))
                .orElse(List.of());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isElementInReference(Integer elementId) {
        // Counted with the current session id, which is -1 when no session is open.
        return referenceDao.countByPath(getFullPathToElement(elementId, false), sessionId()) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public long countByRegionVersion(int regionVersionId) {
        return deDao.countBy(regionVersionId, sessionId());
    }

    @Override
    public void copyObjectsToNewVersion(RegionVersionDto sourceRegion, RegionVersionDto targetRegion, ProcessProgressListener progressListener, String currentProfileCode) {
        RegionVersion target = regionVersion(targetRegion.getId());
        // Each element of the source region visible in the session gets a new CREATE element in
        // the target region; the source elements are not changed.
        List<Integer> ids = deDao.findDomainElementIdsForRegionVersionAndSession(sourceRegion.getId(), sessionId());
        if (progressListener != null) {
            progressListener.setHeadTotal(ids.size());
        }
        int position = 0;
        for (Integer id : ids) {
            DomainElement element = load(id);
            if (progressListener != null) {
                progressListener.processHeadPosition(position++, element.getCode());
            }
            newVersionOf(element, target, currentProfileCode);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public int countAllDescendant(int elementId, Integer collectionId, String profileCode) {
        // The second argument is the id of the head element a session copy was made from (null for
        // a head): children hang under both. The element itself is counted too.
        int sid = sessionId();
        // The count starts at 1 for the element itself; for example, an element with two leaf
        // children gives 3.
        int count = 1;
        // A set, so when both ids are equal the children are searched once.
        Set<Integer> parents = new LinkedHashSet<>();
        parents.add(elementId);
        if (collectionId != null) {
            parents.add(collectionId);
        }
        for (Integer parent : parents) {
            for (DomainElement child : deDao.findChildrenEntityOf(profileCode, parent, sid, null)) {
                // A head child passes null and a copy passes its head's id, so the recursion also
                // counts children still hanging under that head.
                count += countAllDescendant(child.getId(), child.isHead() ? null : child.getCopyFromId(), profileCode);
            }
        }
        return count;
    }

    /**
     * Copies the element the reference points at, with its subtree, under the element with the
     * given parent code (a path); the copy takes the reference's code.
     */
    @Override
    public void makeDeepCopy(String parentCode, DomainReferenceDto newReference, String currentProfileCode) {
        // Computes the path of every element of the profile visible in the session until one
        // matches, so the cost grows with the profile's size. An unknown path throws.
        DomainElement source = deDao.findAllInProfile(currentProfileCode, sessionId(), null).stream()
                .filter(e -> Objects.equals(getFullPathToElement(e.getId(), false), newReference.getPath()))
                .findFirst()
                .orElseThrow(() -> new OblevikIllegalStateException("Domain element not found: " + newReference.getPath()));
        // A parent path that matches no element gives a null parent and a top-level copy; "/" is
        // one such case, since getFullPathToElement returns "/" only when there is no element.
        DomainElement parent = deDao.findAllInProfile(currentProfileCode, sessionId(), null).stream()
                .filter(e -> Objects.equals(getFullPathToElement(e.getId(), false), parentCode))
                .findFirst()
                .orElse(null);
        // A blank reference code falls back to the source's code.
        deepCopy(source, parent, StringUtils.defaultIfBlank(newReference.getCode(), source.getCode()), currentProfileCode);
    }

    @Override
    public DomainElementDto importReferences(List<DomainReferenceDto> exportedObjects, DomainElementDto parent, boolean saveDomain) {
        // Callers pass the import's "delete unused" flag: references of the element that are not
        // in the list are then removed.
        DomainElement element = load(parent.getId());
        // References are compared on both sides by keys of the form "collectionId|path"; for
        // example, collection 12 and path "/a[x]" give "12|/a[x]".
        Set<String> wanted = exportedObjects.stream().map(this::referenceKey).collect(Collectors.toSet());
        Set<String> present = element.getReferences().stream()
                .map(r -> r.getCollection().getId() + "|" + r.getElementPath()).collect(Collectors.toSet());
        // When nothing is missing, and unused references either do not exist or are not to be
        // removed, the element is returned as it is and no session copy is made.
        boolean missing = !present.containsAll(wanted);
        boolean unused = saveDomain && !wanted.containsAll(present);
        if (!missing && !unused) {
            return converter.toCompleteDto(element, true, true);
        }
        // The session copy is made only once there is something to change, using the profile code
        // from the parent DTO.
        DomainElement copy = editable(element, parent.getProfileCode());
        if (saveDomain) {
            copy.getReferences().removeIf(r -> !wanted.contains(r.getCollection().getId() + "|" + r.getElementPath()));
        }
        // The keys are rebuilt after the removal, and add returns false for a key already present,
        // so duplicates in the exported list are added once.
        Set<String> current = copy.getReferences().stream()
                .map(r -> r.getCollection().getId() + "|" + r.getElementPath()).collect(Collectors.toSet());
        for (DomainReferenceDto dto : exportedObjects) {
            if (current.add(referenceKey(dto))) {
                copy.getReferences().add(reference(copy, dto.getCollectionId(), dto.getPath()));
            }
        }
        copy.touch();
        deDao.save(copy);
        return converter.toCompleteDto(copy, true, true);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findAllElementsWithAttr(int attributeId) {
        // toInfo groups the attribute's elements by head id.
        return toInfo(attributeDao.findAllElementsWithAttr(attributeId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findElementsInOpenSessionWithAttr(int attributeId) {
        return toInfo(attributeDao.findElementsInOpenSessionWithAttr(attributeId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findAllElementsWithColl(Integer collectionId) {
        return toInfo(deDao.findAllElementsWithColl(collectionId));
    }

    @Override
    public void rebaseElement(WorkSessionRebaseElement rebaseElement) {
        deDao.rebaseElement(rebaseElement.getElementId(), rebaseElement.getNewBaseElementId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementBasicDto> findRootElementInVersion(RegionVersion fromRegionVersion) {
        return deDao.findRootElementInVersion(fromRegionVersion.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public String getElementCode(Integer rootElement) {
        return deDao.findById(rootElement).map(DomainElement::getCode).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> findElementsByIds(Set<Integer> elementIds) {
        List<DomainElementDto> result = new ArrayList<>();
        deDao.findAllById(elementIds).forEach(e -> result.add(converter.toCompleteDto(e, true, true)));
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<DomainElementDto> findElementById(int id) {
        return deDao.findById(id).map(e -> converter.toCompleteDto(e, true, true));
    }

    /**
     * The element as the caller's session sees it: its session copy when there is one (empty when
     * that copy removes it), else the element itself.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<DomainElementDto> findCurrentlyVisibleElementBy(int id, String productMpName, String currentProfileCode) {
        Optional<DomainElement> element = deDao.findById(id);
        int sid = sessionId();
        // A session copy is looked up only for a head element and only while a session is open
        // (sid > 0); an archived copy hides the element.
        if (element.isPresent() && element.get().isHead() && sid > 0) {
            Optional<DomainElement> copy = findSessionCopy(id, sid);
            if (copy.isPresent()) {
                element = copy.get().isArchive() ? Optional.empty() : copy;
            }
        }
        // An archived element gives an empty result, whether it was found directly or through its
        // copy.
        return element.filter(e -> !e.isArchive()).map(e -> converter.toCompleteDto(e, true, true));
    }

    @Override
    @Transactional(readOnly = true)
    public List<Integer> getChildrenIdsAccordingToObjectState(DomainElement object) {
        // The element's own profile code is used, or null when it has no profile.
        return children(object.getProfile() != null ? object.getProfile().getCode() : null, object, sessionId())
                .stream().map(DomainElement::getId).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean areElementsInOpenSessionFor(String elementCode) {
        return deDao.countElementsInOpenSessionForProfile(elementCode) > 0;
    }

    /**
     * Callers pass (code, collectionId, parentId or null, profileCode): the visible elements of
     * that code in the same collection under the same parent.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<DomainElementDto> getElementsWithSameCode(String productType, int productRegionVersionId, Integer productCategoryId, String profileCode) {
        int sid = sessionId();
        // A null parent id selects the DAO overload without the parent argument.
        List<DomainElement> elements = productCategoryId == null
                ? deDao.getElementsWithSameCode(productType, productRegionVersionId, sid, profileCode)
                : deDao.getElementsWithSameCode(productType, productRegionVersionId, productCategoryId, sid, profileCode);
        return elements.stream().map(e -> converter.toCompleteDto(e, true, true)).collect(Collectors.toList());
    }

    /**
     * The children (with attributes and references) of the element, as the caller's session sees
     * them; a null element gives the root elements of the profile (the first argument).
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<DomainElementDto> findAllChildren(String elementCode, DomainElementDto domainElementDto) {
        int sid = sessionId();
        // Without a DTO the first argument is the profile code and the root elements (parent null)
        // are listed; with one, children merges the children of the copy and of its head.
        List<DomainElement> children = domainElementDto == null
                ? deDao.findChildrenEntityOf(elementCode, null, sid, null)
                : children(elementCode, load(domainElementDto.getId()), sid);
        return children.stream().map(e -> converter.toCompleteDto(e, true, true)).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isEmptyDomain(String profileCode) {
        // The DAO result counts the profile's elements; 0 means the domain is empty.
        return deDao.isEmpty(profileCode) == 0;
    }

    /**
     * True when the element (second argument: code of the collection) holds more than one
     * visible child in that collection.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isMoreThanOneElementPerCollection(int parentElementId, String type) {
        DomainElement parent = load(parentElementId);
        // For example, two visible children in that collection give true and one gives false.
        return children(parent.getProfile() != null ? parent.getProfile().getCode() : null, parent, sessionId()).stream()
                .filter(c -> Objects.equals(c.getCollection().getCode(), type))
                .count() > 1;
    }

    /**
     * Removes the elements of the profile directly, heads and session copies alike; removing a
     * top element cascades to its subtree, attributes, extra attributes and references.
     */
    @Override
    public void removeAll(String profileCode) {
        // Every element of the profile is loaded and filtered in memory; only parentless elements
        // are deleted explicitly.
        deDao.findAllByProfileCode(profileCode).stream()
                .filter(e -> e.getParent() == null)
                .forEach(deDao::delete);
    }

    private void removeEntity(DomainElement element, String currentProfileCode) {
        // Opens the session if none is open, so a removal is always recorded in a session.
        int sid = workSessionService.openAndGetWorkSessionId();
        if (element.isHead()) {
            Optional<DomainElement> copy = findSessionCopy(element.getId(), sid);
            // An archived copy means the removal is already recorded, so nothing is done.
            if (copy.isPresent() && copy.get().isArchive()) {
                return;
            }
            // An existing update copy takes the head's place, so the next block drops it before
            // the head gets an archived copy.
            element = copy.orElse(element);
        }
        if (!element.isHead()) {
            // A copy that belongs to another session is refused with an exception.
            if (element.getWorkSessionId() != sid) {
                throw new OblevikIllegalStateException("Domain element " + element.getId() + " belongs to work session " + element.getWorkSessionId());
            }
            if (element.isArchive()) {
                return;
            }
            // The base id is read before the copy is deleted.
            Integer baseId = element.getCopyFromId();
            dropSessionCopy(element);
            // The flush sends the deletes to the database before the archived copy is inserted and
            // registered.
            deDao.flush();
            // A copy created in this session has no head, so dropping it removes the element
            // completely and nothing is archived.
            if (baseId == null) {
                return;
            }
            // For example, head 10 with update copy 25 in session 3: copy 25 and the copies under
            // it are dropped, then an archived copy of 10 is saved and registered as DELETE with
            // base 10.
            element = load(baseId);
        }
        // The archived copy carries the categories but no attributes, extras or references, since
        // copyContent is not called.
        DomainElement removal = copyOf(element, sid);
        removal.setArchive(true);
        deDao.save(removal);
        register(MpOperation.DELETE, removal, element.getId(), currentProfileCode);
    }

    /**
     * Deletes a copy of the caller's session with the copies created under it, and their session
     * elements.
     */
    private void dropSessionCopy(DomainElement copy) {
        // Depth-first: children created under the copy are dropped before the copy itself.
        for (Integer childId : childrenCreatedUnder(copy)) {
            dropSessionCopy(load(childId));
        }
        // The session element is removed only when one exists for the element's id.
        unregister(copy);
        deleteElement(copy);
    }

    /**
     * The session copy to change: the element itself when it already belongs to the caller's
     * session, else its existing copy there, else a new copy registered as UPDATE.
     */
    private DomainElement editable(DomainElement element, String currentProfileCode) {
        int sid = workSessionService.openAndGetWorkSessionId();
        // A non-head element of this session is returned as is; one of another session throws.
        if (!element.isHead()) {
            if (element.getWorkSessionId() != sid) {
                throw new OblevikIllegalStateException("Domain element " + element.getId() + " belongs to work session " + element.getWorkSessionId());
            }
            return element;
        }
        Optional<DomainElement> existing = findSessionCopy(element.getId(), sid);
        // When several copies match, findFirst takes the first one the query returns.
        if (existing.isPresent()) {
            return existing.get();
        }
        DomainElement copy = copyOf(element, sid);
        // The new copy gets the full content, is saved, and is registered as UPDATE with the
        // head's id as base.
        copyContent(element, copy);
        deDao.save(copy);
        register(MpOperation.UPDATE, copy, element.getId(), currentProfileCode);
        return copy;
    }

    private void newVersionOf(DomainElement element, RegionVersion target, String currentProfileCode) {
        DomainElement copy = copyOf(element, workSessionService.openAndGetWorkSessionId());
        // Without copyFromId the new element is a version of its own, registered as CREATE and
        // kept under the same parent.
        copy.setCopyFromId(null);
        copy.setRegionVersion(target);
        copyContent(element, copy);
        deDao.save(copy);
        register(MpOperation.CREATE, copy, null, currentProfileCode);
    }

    private DomainElement deepCopy(DomainElement source, DomainElement parent, String code, String currentProfileCode) {
        DomainElement copy = copyOf(source, workSessionService.openAndGetWorkSessionId());
        copy.setCopyFromId(null);
        // The copy is saved and registered before the recursion, so every child copy points at a
        // persisted parent.
        copy.setParent(parent);
        copy.setCode(code);
        copyContent(source, copy);
        deDao.save(copy);
        register(MpOperation.CREATE, copy, null, currentProfileCode);
        // The children copied are those visible in the session, which for a session copy include
        // those still under its head; each child keeps its code.
        for (DomainElement child : children(currentProfileCode, source, sessionId())) {
            deepCopy(child, copy, child.getCode(), currentProfileCode);
        }
        return copy;
    }

    /**
     * Copies only scalar fields and shared links (profile, parent, collection, region version,
     * categories); attributes, extras and references are left to copyContent.
     */
    private DomainElement copyOf(DomainElement element, int sid) {
        DomainElement copy = new DomainElement();
        copy.setProfile(element.getProfile());
        copy.setParent(element.getParent());
        copy.setCollection(element.getCollection());
        copy.setRegionVersion(element.getRegionVersion());
        copy.setCode(element.getCode());
        copy.setName(element.getName());
        copy.setDescription(element.getDescription());
        copy.setHead(false);
        copy.setArchive(false);
        copy.setWorkSessionId(sid);
        copy.setCopyFromId(element.getId());
        copy.getCategories().addAll(element.getCategories());
        return copy;
    }

    private void copyContent(DomainElement source, DomainElement target) {
        for (DomainElementAttribute attribute : source.getAttributes()) {
            // New attribute rows owned by the target, with the same type attribute and values.
            target.getAttributes().add(attribute(target, attribute.getTypeAttribute(), attribute.getRefType(), attribute.getRefName()));
        }
        for (DomainElementExtraAttr extra : source.getExtraAttributes()) {
            DomainElementExtraAttr copy = new DomainElementExtraAttr();
            copy.setDomainElement(target);
            copy.setCode(extra.getCode());
            copy.setName(extra.getName());
            copy.setDescription(extra.getDescription());
            copy.setAttrType(extra.getAttrType());
            copy.setAttrValue(extra.getAttrValue());
            copy.setRefType(extra.getRefType());
            target.getExtraAttributes().add(copy);
        }
        for (DomainReference reference : source.getReferences()) {
            // Rebuilt through reference(), which loads the collection by id and throws when it is
            // missing.
            target.getReferences().add(reference(target, reference.getCollection().getId(), reference.getElementPath()));
        }
    }

    private void applyBasics(DomainElement element, DomainElementBasicDto dto) {
        element.setCode(dto.getCode());
        element.setName(dto.getName());
        element.setDescription(dto.getDescription());
    }

    /**
     * Attributes without a value are not stored (the type's default applies).
     */
    private void replaceAttributes(DomainElement element, List<DomainElementAttributeDto> attributes) {
        element.getAttributes().clear();
        for (DomainElementAttributeDto dto : attributes) {
            // An attribute is also skipped when its id is null; for example, refType set with
            // refName null is skipped.
            if (dto.getRefType() == null || dto.getRefName() == null || dto.getId() == null) {
                continue;
            }
            // The DTO's id is the type attribute's id; getReference gives a proxy without loading
            // the row.
            DomainTypeAttribute typeAttribute = em.getReference(DomainTypeAttribute.class, dto.getId());
            element.getAttributes().add(attribute(element, typeAttribute, dto.getRefType(), dto.getRefName()));
        }
    }

    private void replaceExtraAttributes(DomainElement element, List<DomainElementExtraAttrDto> extraAttributes) {
        element.getExtraAttributes().clear();
        // The extras go through the converter inside a throwaway DTO, so the converter's rules
        // apply, and each result is then re-pointed at this element.
        DomainElement model = converter.toModel(fullWithExtras(extraAttributes), null);
        for (DomainElementExtraAttr extra : model.getExtraAttributes()) {
            extra.setDomainElement(element);
            element.getExtraAttributes().add(extra);
        }
    }

    private DomainElementDto fullWithExtras(List<DomainElementExtraAttrDto> extraAttributes) {
        DomainElementDto dto = new DomainElementDto();
        dto.setExtraAttributes(extraAttributes);
        return dto;
    }

    private void setTags(DomainElement element, DomainElementBasicDto dto) {
        // All categories are replaced; tags without an id are dropped and the id is narrowed to
        // int.
        element.getCategories().clear();
        dto.getTags().stream()
                .filter(tag -> tag.getId() != null)
                .map(tag -> em.getReference(Tag.class, tag.getId().intValue()))
                .forEach(element::addTag);
    }

    private void resolveTags(DomainElement element) {
        // Each tag is swapped for a managed reference by id before addFreshTags receives the set.
        Set<Tag> tags = element.getCategories().stream()
                .map(tag -> em.getReference(Tag.class, tag.getId()))
                .collect(Collectors.toCollection(HashSet::new));
        element.addFreshTags(tags);
    }

    private DomainElementAttribute attribute(DomainElement element, DomainTypeAttribute typeAttribute,
                                             io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType refType, String refName) {
        DomainElementAttribute attribute = new DomainElementAttribute();
        attribute.setDomainElement(element);
        attribute.setTypeAttribute(typeAttribute);
        attribute.setRefType(refType);
        attribute.setRefName(refName);
        return attribute;
    }

    private DomainReference reference(DomainElement parent, int collectionId, String path) {
        DomainReference reference = new DomainReference();
        reference.setParent(parent);
        reference.setCollection(collectionDao.findById(collectionId)
                .orElseThrow(() -> new OblevikIllegalStateException("Domain collection not found with id: " + collectionId)));
        reference.setElementPath(path);
        return reference;
    }

    private String referenceKey(DomainReferenceDto dto) {
        return dto.getCollectionId() + "|" + dto.getPath();
    }

    /**
     * Children visible in the session: those under the element and, for a session copy, those
     * still hanging under the head element it was copied from.
     */
    private List<DomainElement> children(String profileCode, DomainElement element, int sid) {
        // The profile argument wins; otherwise the element's own profile code is used.
        String profile = profileCode != null ? profileCode
                : element.getProfile() != null ? element.getProfile().getCode() : null;
        // Keyed by id: children under the copy are put first, and putIfAbsent keeps them over the
        // same id found under the head.
        Map<Integer, DomainElement> result = new java.util.LinkedHashMap<>();
        deDao.findChildrenEntityOf(profile, element.getId(), sid, null).forEach(c -> result.put(c.getId(), c));
        if (!element.isHead() && element.getCopyFromId() != null) {
            deDao.findChildrenEntityOf(profile, element.getCopyFromId(), sid, null).forEach(c -> result.putIfAbsent(c.getId(), c));
        }
        return new ArrayList<>(result.values());
    }

    private List<Integer> childrenCreatedUnder(DomainElement element) {
        // Selects every non-head child of the element, in any session.
        return em.createQuery("select de.id from DomainElement de where de.parent.id = :parentId and de.head = false", Integer.class)
                .setParameter("parentId", element.getId())
                .getResultList();
    }

    private Optional<DomainElement> findSessionCopy(int baseId, int sid) {
        return em.createQuery("from DomainElement de where de.copyFromId = :baseId and de.workSessionId = :sid and de.head = false",
                        DomainElement.class)
                .setParameter("baseId", baseId)
                .setParameter("sid", sid)
                .getResultStream()
                .findFirst();
    }

    private void register(MpOperation operation, DomainElement element, Integer baseId, String currentProfileCode) {
        // The flush gives the element a database row, so getFullPathToElement can read the path
        // from the id.
        deDao.flush();
        // The session code is the profile code followed by the path; for example, profile "P" and
        // path "/c[x]" give "P/c[x]".
        String profileCode = element.getProfile() != null ? element.getProfile().getCode() : currentProfileCode;
        // WorkSessionServiceImpl reads these arguments as (type, operation, code, elementId,
        // regionVersionId, baseElementId).
        workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, operation,
                profileCode + getFullPathToElement(element.getId(), false), element.getId(), regionVersionId(element), baseId);
    }

    private void unregister(DomainElement element) {
        if (workSessionService.findElement(MpElementType.DOMAIN_OBJECT, element.getId()) != null) {
            // WorkSessionServiceImpl reads these arguments as (type, elementId, sessionId).
            workSessionService.removeElementFromSession(MpElementType.DOMAIN_OBJECT, element.getId(), element.getWorkSessionId());
        }
    }

    private List<DomainElementInfo> toInfo(List<DomainElement> elements) {
        Map<Integer, DomainElementInfo> result = new java.util.LinkedHashMap<>();
        for (DomainElement element : elements) {
            // Copies are grouped under their head's id and other elements under their own. For
            // example, head 10 with copies in sessions 3 and 4 gives one entry for 10 listing
            // sessions "3" and "4"; its path and region come from the first element of the group.
            int key = element.isHead() || element.getCopyFromId() == null ? element.getId() : element.getCopyFromId();
            DomainElementInfo info = result.computeIfAbsent(key, k -> new DomainElementInfo(k, getFullPathToElement(element.getId(), false),
                    element.getRegionVersion() == null ? null
                            : element.getRegionVersion().getRegion().getCode() + "/" + element.getRegionVersion().getNumber()));
            // Only session copies add their session id.
            if (!element.isHead()) {
                info.addSession(String.valueOf(element.getWorkSessionId()));
            }
        }
        return new ArrayList<>(result.values());
    }

    private DomainElementDto copyToFull(DomainElementBasicDto basic) {
        DomainElementDto dto = new DomainElementDto();
        dto.copy(basic);
        // The tags list is copied so the new DTO does not share the basic DTO's list.
        dto.setTags(new ArrayList<>(basic.getTags()));
        return dto;
    }

    /**
     * Also detaches the element from its parent's children, so the cascade from the parent does
     * not bring it back.
     */
    private void deleteElement(DomainElement element) {
        if (element.getParent() != null) {
            element.getParent().getChildren().remove(element);
        }
        deDao.delete(element);
    }

    private DomainElement load(int id) {
        return deDao.findById(id).orElseThrow(() -> new OblevikIllegalStateException("Domain element not found with id: " + id));
    }

    private DomainProfile profile(String code) {
        return code == null ? null : em.getReference(DomainProfile.class, code);
    }

    private RegionVersion regionVersion(Integer id) {
        // A null id means no region; an unknown id throws.
        return id == null ? null : regionVersionDao.findById(id)
                .orElseThrow(() -> new OblevikIllegalStateException("Region version not found with id: " + id));
    }

    private static Integer regionVersionId(DomainElement element) {
        return element.getRegionVersion() != null ? element.getRegionVersion().getId() : null;
    }

    private int sessionId() {
        WorkSession session = workSessionService.getWorkSession(false);
        // -1 stands for "no open session" in the DAO queries that take a session id.
        return session == null ? -1 : session.getId();
    }
}
