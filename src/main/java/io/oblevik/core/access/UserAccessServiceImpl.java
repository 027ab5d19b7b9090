/*
 * Decides whether the current user lacks write rights on any access-control tag attached to
 * elements of an attribute's domain type. It loads the type's non-archived elements that are heads
 * or belong to the current work session, splits their ids into batches and fetches the tags batch
 * by batch. The result is true once any tag's name fails UserRoleChecker.hasTagWriteRight. It is
 * false when no element carries such a tag or every tag passes.
 */
package io.oblevik.core.access;

import com.google.common.collect.Lists;

import io.oblevik.common.security.UserRoleChecker;
import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.dao.tag.TagManagementDao;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class UserAccessServiceImpl implements UserAccessService {

    /**
     * Sets the number of ids per tag query, which keeps each query's id list bounded; 2500 ids,
     * for example, become queries of 1000, 1000 and 500.
     */
    private static final int DOMAIN_ELEMENT_IDS_BATCH_SIZE = 1000;

    private final DomainTypeDao domainTypeDao;

    private final DomainElementDao domainElementDao;

    private final TagManagementDao tagManagementDao;

    private final WorkSessionService workSessionService;

    @Override
    public boolean checkIfCurrentUserContainsLimitedGrants(DomainTypeAttributeDto domainTypeAttributeDto) {
        // A type id with no matching DomainType yields false, so an unknown type never reports
        // limited grants.
        return domainTypeDao.findById(domainTypeAttributeDto.getTypeId())
                .map(domainType -> isActiveControlTagNotAttachedToCurrentUser(domainType, workSessionService.getWorkSessionId()))
                .orElse(Boolean.FALSE);
    }

    private Boolean isActiveControlTagNotAttachedToCurrentUser(DomainType domainType, int workSessionId) {
        // The stream is lazy, so once a tag fails the check, no later batch is queried.
        return Lists.partition(findAllDomainElementIds(domainType, workSessionId), DOMAIN_ELEMENT_IDS_BATCH_SIZE).stream()
                .map(this.tagManagementDao::findAccessControlTagsByDomainElementIds)
                .flatMap(Collection::stream)
                .anyMatch(this::checkIfCurrentUserDoesNotContainAccessControlTagRight);

    }

    private List<Integer> findAllDomainElementIds(DomainType domainType, int workSessionId) {
        return this.domainElementDao.findAllByDomainElementsForGivenTypesAndSessionId(Collections.singletonList(domainType), workSessionId)
                .stream()
                .map(DomainElement::getId)
                .collect(Collectors.toList());
    }

    private boolean checkIfCurrentUserDoesNotContainAccessControlTagRight(Tag tag) {
        return !UserRoleChecker.hasTagWriteRight(tag.getName());

    }

}
