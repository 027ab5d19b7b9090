/*
 * Collects the references that point at a domain element or at any of its descendants, and returns
 * them as DTOs sorted by element path. findReferencesOf reads the work session id once. It then
 * starts a recursive walk in findReferencesFor that appends each element's references to one
 * shared list before descending into that element's children. The list is sorted only after the
 * whole walk has finished. getFullReferencePath builds a path string by appending a reference's
 * own token to its parent element's full path.
 */
package io.oblevik.core.mp.service.domain.impl;

import com.google.common.collect.Lists;

import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.dao.domain.DomainReferenceDao;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainReference;
import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainReferenceService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.model.DomainTokenResolver;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DomainReferenceServiceImpl implements DomainReferenceService {

    private final DomainElementService domainElementService;
    private final DomainElementDao deDao;
    private final DomainReferenceDao drDao;
    private final WorkSessionService workSessionService;

    @Autowired
    public DomainReferenceServiceImpl(DomainElementService domainElementService, DomainElementDao deDao, DomainReferenceDao drDao,
            WorkSessionService workSessionService) {
        this.domainElementService = domainElementService;
        this.deDao = deDao;
        this.drDao = drDao;
        this.workSessionService = workSessionService;
    }

    @Override
    @Transactional
    public List<DomainReferenceDto> findReferencesOf(DomainElementBasicDto elementDto, String profileCode) {

        Integer elementId = elementDto.getId();

        // Read once and passed down every recursion level, so all reference lookups in one call
        // use the same session.
        int sessionId = workSessionService.getWorkSessionId();

        List<DomainReference> allReferences = Lists.newArrayList();

        // The walk starts from a one-element list and fills allReferences by mutation; nothing is
        // returned from the recursion.
        findReferencesFor(Lists.newArrayList(elementId), allReferences, sessionId, profileCode);

        List<DomainReference> sortedReferences = sortReferences(allReferences);

        return MappersProvider.DOMAIN_REFERENCE_MAPPER.toDto(sortedReferences);
    }

    private List<DomainReference> sortReferences(List<DomainReference> allReferences) {
        // Stream.sorted is stable on this ordered list, so references with equal element paths
        // keep their discovery order.
        return allReferences.stream()
                .sorted(Comparator.comparing(DomainReference::getElementPath))
                .collect(Collectors.toList());
    }

    /**
     * Depth-first pre-order walk. For each id it fetches the element's path and references, then
     * recurses into the children chosen by getChildrenIdsAccordingToObjectState. An empty id list
     * ends that branch.
     */
    private void findReferencesFor(List<Integer> elementsIds, List<DomainReference> references, int sessionId, String profileCode) {
        for (Integer elementId : elementsIds) {
            String pathToElement = domainElementService.getFullPathToElement(elementId, false);

            List<DomainReference> referencesForElement = drDao.findReferencesForElement(pathToElement, sessionId,
                    profileCode);
            DomainElement element = deDao.findComplete(elementId);
            List<Integer> childrenIds = domainElementService.getChildrenIdsAccordingToObjectState(element);
            // A parent's references are added before any of its children's, so before sorting the
            // list follows tree pre-order.
            references.addAll(referencesForElement);
            findReferencesFor(childrenIds, references, sessionId, profileCode);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public String getFullReferencePath(DomainReferenceDto dto) {
        // The parent's full path is looked up here, and the reference's own collection and code
        // token is then appended to it.
        String fullPathToElement = domainElementService.getFullPathToElement(dto.getParentId(), false);
        return fullPathToElement + DomainTokenResolver.resolveFullToken(dto.getCollectionCode(), dto.getCode());
    }

}
