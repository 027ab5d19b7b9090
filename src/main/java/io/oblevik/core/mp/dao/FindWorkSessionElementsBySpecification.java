/*
 * Builds the JPA Specification and page sorting used to query the elements of one work session.
 * filterBy always restricts results to the given session and adds type and code criteria only when
 * they are present. sorting rebuilds the Pageable with the same page number and size. When no sort
 * is given it substitutes a default order. A regionVersion sort is replaced by sorts on its nested
 * region code and version number, and a descending id order is appended whenever id is not already
 * sorted.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;

import java.util.List;
import java.util.Objects;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

public class FindWorkSessionElementsBySpecification {

    public static final String ID_PROPERTY = "id";
    public static final String WORK_SESSION_PROPERTY = "workSession";
    public static final String OPERATION_DATE_PROPERTY = "operationDate";
    public static final String CREATE_DATE_PROPERTY = "createDate";
    public static final String TYPE_PROPERTY = "type";
    public static final String CODE_PROPERTY = "code";
    public static final String REGION_VERSION_PROPERTY = "regionVersion";
    public static final String REGION_PROPERTY = "region";
    public static final String NUMBER_PROPERTY = "number";
    private static final String UNDERSCORE="_";

    /**
     * Evaluates to "regionVersion_region_code", the nested path that stands in for a regionVersion
     * sort; the next constant is "regionVersion_number".
     */
    public static final String NESTED_REGION_CODE_PROPERTY = REGION_VERSION_PROPERTY + UNDERSCORE + REGION_PROPERTY + UNDERSCORE + CODE_PROPERTY;
    public static final String NESTED_REGION_VERSION_NUMBER_PROPERTY = REGION_VERSION_PROPERTY + UNDERSCORE + NUMBER_PROPERTY;

    public static Specification<WorkSessionElementJPA> filterBy(int workSessionId, FindWorkSessionElementsByFilter filter) {

        Specification<WorkSessionElementJPA> specification = hasWorkSessionId(workSessionId);

        // A null filter still restricts results to the work session; only the optional criteria
        // are skipped.
        if (filter == null) {
            return specification;
        }

        // Each criterion yields a null predicate when its value is absent, and Specification.and
        // ignores null predicates, so a null type or a blank code adds no condition.
        return specification.and(hasElementType(filter.type()))
                .and(hasElementCode(filter.code()));
    }

    /**
     * Page number and size are carried over unchanged; only the sort is rewritten.
     */
    public static Pageable sorting(Pageable pageable) {
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), prepareSortIfRequired(pageable.getSort()));
    }

    private static Specification<WorkSessionElementJPA> hasWorkSessionId(int id) {
        return (root, query, cb) -> cb.equal(root.get(WORK_SESSION_PROPERTY).get(ID_PROPERTY), id);
    }

    private static Specification<WorkSessionElementJPA> hasElementType(MpElementType type) {
        return (root, query, cb) -> type == null ? null : cb.equal(root.get(TYPE_PROPERTY), type);
    }

    private static Specification<WorkSessionElementJPA> hasElementCode(String code) {
        // Case-insensitive substring match: code "Ab" becomes the pattern %ab%, which is compared
        // against lower(code).
        return (root, query, cb) -> code == null || code.isBlank() ? null : cb.like(cb.lower(root.get(CODE_PROPERTY)), "%" + code.toLowerCase() + "%");
    }

    private static Sort prepareSortIfRequired(Sort sort) {
        if (sort.isUnsorted()) {
            return defaultSort();
        }

        // A sort on regionVersion itself is rewritten into orders on its nested region code and
        // version number.
        if (sort.getOrderFor(REGION_VERSION_PROPERTY) != null) {
            sort = translateRegionVersionSortOrder(sort);
        }

        // Appending id descending makes the order total, so rows with equal keys keep a stable
        // order across pages; for example, code asc becomes code asc, id desc.
        return sort.getOrderFor(ID_PROPERTY) == null ? sort.and(sortDescById()) : sort;
    }

    private static Sort translateRegionVersionSortOrder(Sort sort) {
        Sort.Order regionVersionSortOrder = sort.getOrderFor(REGION_VERSION_PROPERTY);
        Objects.requireNonNull(regionVersionSortOrder);

        Sort.Direction regionVersionSortDirection = regionVersionSortOrder.getDirection();

        // The other orders keep their relative positions, and the two nested orders are appended
        // last with the original direction. For example, regionVersion desc, code asc becomes code
        // asc, regionVersion_region_code desc, regionVersion_number desc. Only the direction of
        // the original order is kept.
        List<Sort.Order> ordersExceptRegionVersionProperty = sort.get()
                .filter(it -> ! it.getProperty().equals(REGION_VERSION_PROPERTY))
                .toList();

        return Sort.by(ordersExceptRegionVersionProperty)
                .and(Sort.by(regionVersionSortDirection, NESTED_REGION_CODE_PROPERTY))
                .and(Sort.by(regionVersionSortDirection, NESTED_REGION_VERSION_NUMBER_PROPERTY));
    }

    /**
     * Default order: latest operation date first, then latest creation date, then highest id.
     */
    private static Sort defaultSort() {
        return Sort.by(Sort.Order.desc(OPERATION_DATE_PROPERTY))
                .and(Sort.by(Sort.Order.desc(CREATE_DATE_PROPERTY)))
                .and(sortDescById());
    }

    private static Sort sortDescById() {
        return Sort.by(Sort.Order.desc(ID_PROPERTY));
    }
}
