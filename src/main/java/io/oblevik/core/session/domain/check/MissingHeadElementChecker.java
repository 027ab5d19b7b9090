/*
 * Order-2 checker that flags a non-CREATE session element when its head counterpart is missing or
 * is a different element. Two different region versions that the comparator finds to be the same
 * region still count as having a head. When head is null and the session element has a base id,
 * that id is looked up as a child of the grandparent path in the user's domain cache. Finding it
 * there clears the flag.
 */
package io.oblevik.core.session.domain.check;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.region.RegionVersionComparator;
import io.oblevik.core.mp.service.worksession.WorkSessionUtil;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(2)
@Component
@RequiredArgsConstructor
@Slf4j
class MissingHeadElementChecker implements DomainStateCheckable {
    private final RegionVersionComparator regionVersionComparator;
    private final DomainCacheService cacheService;
    private final WorkSessionDao workSessionDao;

    @Override
    public boolean isIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement,
                                    List<WorkSessionElement> sessionElements) {
        // CREATE is never flagged by this checker.
        final boolean incorrectState = domainElement.getOperation() != MpOperation.CREATE
                && noHeadElementExists(domainElement, headElement);
        log.debug("is incorrectState? {} in missing head element checker", incorrectState);

        return incorrectState;
    }

    private boolean noHeadElementExists(WorkSessionElement domainElement, DomainElementDto headElement) {
        // Both parts must hold. checkByParentPath can only clear the flag when head is null.
        return noHeadExists(domainElement, headElement)
                && checkByParentPath(domainElement, headElement);
    }

    private boolean noHeadExists(WorkSessionElement domainElement, DomainElementDto headElement) {
        boolean noHead;

        if (Objects.isNull(headElement)) {
            noHead = true;
        } else if (domainElement.getRegionVersionId() != null && headElement.getRegionVersionId() != null
                && !Objects.equals(domainElement.getRegionVersionId(), headElement.getRegionVersionId())
                && regionVersionComparator.isTheSameRegion(domainElement.getRegionVersionId(),
                                                           headElement.getRegionVersionId())) {
            noHead = false;
        } else {
            // For example, head id 7 and base id 7 give false. If head is present and the session
            // element has no base id, intValue throws NullPointerException.
            noHead = (headElement.getId().intValue() != domainElement.getBaseElementId().intValue());
        }

        return noHead;
    }

    private boolean checkByParentPath(WorkSessionElement domainElement, DomainElementDto headElement) {
        if (Objects.nonNull(headElement)) {
            return true;
        }
        Integer childId = domainElement.getBaseElementId();
        // Without a base id there is nothing to look up in the cache, so a null head stays
        // flagged.
        if (childId == null) {
            return true;
        }
        return checkByChildId(domainElement, childId);
    }

    private boolean checkByChildId(WorkSessionElement domainElement, Integer childId) {
        // The owning work session's user name picks which user's cache view is searched.
        final String userName = workSessionDao.getWorkSessionById(domainElement.getSessionId()).getUserName();

        final String myPath = getPath(domainElement.getElementCode());
        final String profileCode = getProfile(domainElement.getElementCode());
        // Removes two path segments. "/a/b/c" becomes "/a/b" and then "/a". "/a" becomes "" and
        // then "", which is blank and is replaced by the root "/".
        String parentPath = StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(myPath, "/"), "/");
        if (StringUtils.isBlank(parentPath)) {
            parentPath = "/";
        }
        // Finding the base id under that parent path means the element still exists, so the result
        // is false.
        return !cacheService.containsChild(profileCode, userName, parentPath, childId);
    }

    private String getProfile(String elementCode) {
        return WorkSessionUtil.getProfileFromDomainElement(elementCode);
    }

    private String getPath(String elementCode) {
        return WorkSessionUtil.getPathFromDomainElement(elementCode);
    }
}
