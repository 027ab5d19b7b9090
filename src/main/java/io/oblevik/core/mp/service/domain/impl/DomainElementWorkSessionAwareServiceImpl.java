/*
 * Read-only queries for domain elements that scope each DAO lookup to the caller's current work
 * session and convert the results to DTOs. Each public method first resolves a session id through
 * getSessionToCondition, which gives -1 when there is no session. It passes that id to a
 * DomainElementDao query and maps every returned entity through the shared DomainElementConverter.
 * getAllElementsInAllVersions converts with the two-argument toCompleteDto call. The other two
 * queries use the three-argument form.
 */
package io.oblevik.core.mp.service.domain.impl;

import com.google.common.base.Strings;

import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.service.converter.DomainElementConverter;
import io.oblevik.core.mp.service.domain.DomainElementWorkSessionAwareService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class DomainElementWorkSessionAwareServiceImpl implements DomainElementWorkSessionAwareService {

    private final WorkSessionService workSessionService;

    private final DomainElementDao domainElementRepository;

    /**
     * Created here rather than injected, so one converter instance serves every call made on this
     * service.
     */
    private DomainElementConverter deConverter = new DomainElementConverter();

    @Autowired
    DomainElementWorkSessionAwareServiceImpl(WorkSessionService workSessionService, DomainElementDao domainElementRepository) {
        this.workSessionService = workSessionService;
        this.domainElementRepository = domainElementRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> getAllElementsInAllVersions(int collectionId) {
        return domainElementRepository.findAllHeadOrWorkSessionElementsWithColl(collectionId, getSessionToCondition())
                .stream()
                .map(this::convert)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> getAllElementsInAllVersionsWithoutUnassigned(int collectionId, Integer parentId, String regionCode, Map<String, Integer> mapOfRegionCodeAndActiveVersion) {
        // Resolved once up front so that whichever query branch runs below gets the same session
        // id.
        int workSessionId = getSessionToCondition();
        List<DomainElement> result = new ArrayList<>();

        /*
         * There are following scenarios:
         * - no parentId and no regionCode
         * - no parentId and regionCode provided
         * - parentId provided
         */
        if (parentId == null && Strings.isNullOrEmpty(regionCode)) {
            result = domainElementRepository.findAllElementsWithCollWithoutUnassigned(collectionId, mapOfRegionCodeAndActiveVersion, workSessionId);
        } else if (parentId == null && !Strings.isNullOrEmpty(regionCode)) {
            // Example: with map {"EU"=3} and regionCode "EU", version is 3 and "3" is passed on. A
            // region missing from the map gives a null Integer, which String.valueOf turns into
            // the text "null".
            Integer version = mapOfRegionCodeAndActiveVersion.get(regionCode);
            result = domainElementRepository.findAllElementsWithCollWithoutUnassigned(collectionId, regionCode, String.valueOf(version), workSessionId);
        } else if (parentId != null) {
            result = domainElementRepository.findAllElementsWithCollWithoutUnassigned(collectionId, parentId, mapOfRegionCodeAndActiveVersion, workSessionId);
        }
        return result.stream()
                .map(this::convertWithReferences)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> findAllChildElements(Integer parentId) {
        int workSessionId = getSessionToCondition();
        return domainElementRepository.findAllChildElements(parentId, workSessionId).stream().map(this::convertWithReferences).collect(Collectors.toList());
    }

    /**
     * Used only by getAllElementsInAllVersions. The filtered and child queries go through
     * convertWithReferences instead.
     */
    private DomainElementDto convert(DomainElement element) {
        return deConverter.toCompleteDto(element, true);
    }

    private DomainElementDto convertWithReferences(DomainElement element) {
        return deConverter.toCompleteDto(element, true, true);
    }

    /**
     * Returns -1 as the session id when workSessionService reports no current work session, so the
     * DAO queries always receive an int.
     */
    private int getSessionToCondition() {
        WorkSession session = workSessionService.getWorkSession(false);
        if (session == null) {
            return -1;
        }
        return session.getId();
    }
}
