package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class WorkSessionUtil {

    private WorkSessionUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Text before the first slash, e.g. "abc/x/y" gives "abc". Without a slash the whole code is
     * returned, and null gives null.
     */
    public static String getProfileFromDomainElement(String elementCode) {
        return StringUtils.substringBefore(elementCode, "/");
    }

    /**
     * The path keeps its leading slash, e.g. "abc/x/y" gives "/x/y". A code without a slash makes
     * indexOf return -1, and substring then throws.
     */
    public static String getPathFromDomainElement(String elementCode) {
        int startIndex = elementCode.indexOf("/");
        return elementCode.substring(startIndex);
    }

    /**
     * Publications of the same code and region version as the element that came after it entered
     * the session or, once rebased, after the change it was rebased onto (its base), oldest first. A
     * deletion published under the base's id is a later change, not the base's publication.
     */
    public static List<WorkSessionElementJPA> laterPublications(WorkSessionElement element, List<WorkSessionElementJPA> published, Date since) {
        Date after = element.getCreateDate() != null ? element.getCreateDate() : since;
        for (WorkSessionElementJPA other : published) {
            Date end = other.getWorkSession().getEndDate();
            if (Objects.equals(other.getElementId(), element.getBaseElementId()) && other.getOperation() != MpOperation.DELETE
                    && end != null && end.after(after)) {
                after = end;
            }
        }
        Date taken = after;
        return published.stream()
                .filter(other -> Objects.equals(other.getCode(), element.getElementCode()))
                .filter(other -> Objects.equals(other.getRegionVersion() == null ? null : other.getRegionVersion().getId(),
                        element.getRegionVersionId()))
                .filter(other -> other.getWorkSession().getEndDate() != null && other.getWorkSession().getEndDate().after(taken))
                .sorted(Comparator.comparing(other -> other.getWorkSession().getEndDate()))
                .toList();
    }
}
