/*
 * Flags a CREATE when the created element shares its code, collection, parent and profile with
 * another stored element that conflicts with it by region version info. Other elements that the
 * session deletes are ignored. Session DOMAIN_OBJECT elements are first mapped from base element
 * id to operation. The created element is then looked up, and each same-code sibling is tested
 * against it. The element service comes from the application context in setUp, so
 * setApplicationContext must run before setUp, and setUp before any check.
 */
package io.oblevik.core.session.domain.check;

import io.oblevik.core.exception.domain.DomainElementNotFoundException;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.service.domain.DomainElementService;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
@Slf4j
public class DomainElementCodeChecker implements DomainStateCheckable, ApplicationContextAware {
    /**
     * Set by Spring through setApplicationContext and read only in setUp.
     */
    private ApplicationContext applicationContext;
    private DomainElementService elementService;

    /**
     * Spring calls this after the context callback, so applicationContext is already set. If this
     * did not run, elementService would stay null and every CREATE check would fail.
     */
    @PostConstruct
    public void setUp() {
        elementService = applicationContext.getBean(DomainElementService.class);
    }

    @Override
    public boolean isIncorrectState(WorkSessionElement domainElement, DomainElementDto headDomainElement,
                                    List<WorkSessionElement> sessionElements) {
        // Operations other than CREATE return early, without building the map or calling the
        // service.
        if (domainElement.getOperation() != MpOperation.CREATE) {
            log.debug("operation isn't CREATE, returning correct state status");
            return false;
        }

        Map<Integer, MpOperation> baseElementToOperationMapping = createBaseElementIdOperationMapping(sessionElements);
        boolean incorrectState = isIncorrectState(domainElement, baseElementToOperationMapping);
        log.debug("is incorrectState? {} in domain element code checker", incorrectState);
        return incorrectState;
    }

    private Map<Integer, MpOperation> createBaseElementIdOperationMapping(List<WorkSessionElement> sessionElements) {
        // Elements without a base id are dropped first. After that, Collectors.toMap throws
        // IllegalStateException when two session domain objects share a base id, and throws
        // NullPointerException when an operation is null.
        return sessionElements.stream()
                .filter(sessionElement -> MpElementType.DOMAIN_OBJECT.equals(sessionElement.getElementType()))
                .filter(sessionElement -> Objects.nonNull(sessionElement.getBaseElementId()))
                .collect(Collectors.toMap(WorkSessionElement::getBaseElementId, WorkSessionElement::getOperation));
    }

    private boolean isIncorrectState(WorkSessionElement domainElement, Map<Integer, MpOperation> baseElementToOperationMapping) {
        // An id the service cannot find raises DomainElementNotFoundException rather than
        // returning a result.
        return elementService.findElementById(domainElement.getElementId())
                .map(element -> duplicatedElementsExist(element, baseElementToOperationMapping))
                .orElseThrow(() -> new DomainElementNotFoundException(domainElement.getElementId()));
    }

    private boolean duplicatedElementsExist(DomainElementDto currentElement,
                                            Map<Integer, MpOperation> domainSessionElements) {
        final Collection<DomainElementDto> elementsWithSameCode = elementService.getElementsWithSameCode(
                currentElement.getCode(),
                currentElement.getCollectionId(),
                currentElement.getParentId(),
                currentElement.getProfileCode());

        for (DomainElementDto element : elementsWithSameCode) {
            // The created element shows up among its own same-code results, so it is skipped by
            // id.
            if (Objects.equals(element.getId(), currentElement.getId())) {
                continue;
            }
            // Returns at the first conflicting sibling, so the later siblings are never examined.
            if (duplicateExists(currentElement, element, domainSessionElements)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The checks run in this order: a sibling the session deletes is never a conflict, even if its
     * region info would clash. Exactly one blank region info is a conflict. Equal info is a
     * conflict. For example, null and null are equal and conflict. Null and "" are both blank but
     * not equal, so they do not conflict. "v1" and "v2" do not conflict.
     */
    private boolean duplicateExists(DomainElementDto currentElement,
                                    DomainElementDto otherElement,
                                    Map<Integer, MpOperation> domainSessionElements) {
        if (isOtherElementDeleted(otherElement, domainSessionElements)) {
            return false;
        }
        if (isOneAttachedAndOneNot(currentElement, otherElement)) {
            return true;
        }
        if (isSameRegionVersion(currentElement, otherElement)) {
            return true;
        }

        return false;
    }

    private boolean isOtherElementDeleted(DomainElementDto otherElement, Map<Integer, MpOperation> domainSessionElements) {
        // Map.get returns null for ids absent from the session, so only an explicit DELETE counts.
        return MpOperation.DELETE == domainSessionElements.get(otherElement.getId());
    }

    private boolean isOneAttachedAndOneNot(DomainElementDto currentElement, DomainElementDto element) {
        // True when exactly one side has blank region version info, regardless of which side.
        return (StringUtils.isNotBlank(currentElement.getRegionVersionInfo()) && StringUtils.isBlank(element.getRegionVersionInfo()))
                || (StringUtils.isNotBlank(element.getRegionVersionInfo()) && StringUtils.isBlank(currentElement.getRegionVersionInfo()));
    }

    private boolean isSameRegionVersion(DomainElementDto currentElement, DomainElementDto element) {
        return StringUtils.equals(currentElement.getRegionVersionInfo(),
                element.getRegionVersionInfo());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
