/*
 * Holds one history entry for an element changed in a work session: author, time, operation,
 * session status, and region and version. The constructor fills the core fields, then the chained
 * with-methods return the same instance to attach an operation override and before and after
 * snapshots. Each State snapshot builds its uid once, and getMessage joins the before and after
 * uids into a single readable line.
 */
package io.oblevik.core.mp.api.dto.worksession;

import com.google.common.collect.ImmutableMap;

import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
public class WorkSessionElementHistoryDto {

    /**
     * Property-name constants for this entry; PROPERTY_REGION holds the field name
     * regionAndVersionNumber, not "region".
     */
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_AUTHOR = "author";
    public static final String PROPERTY_WHEN = "when";
    public static final String PROPERTY_OPERATION = "operation";
    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_REGION = "regionAndVersionNumber";
    public static final String PROPERTY_DIGEST = "digest";
    public static final String PROPERTY_ACTION = "action";
    private static final Map<MpOperation, String> OPERATIONS = ImmutableMap.of(
        MpOperation.CREATE, "Create",
        MpOperation.UPDATE, "Update",
        MpOperation.DELETE, "Delete"
    );
    private static final Map<WorkSessionStatus, String> STATUSES = ImmutableMap.of(
        WorkSessionStatus.OPEN, "Open",
        WorkSessionStatus.PUBLISHED, "Published",
        WorkSessionStatus.REJECTED, "Rejected"
    );
    /**
     * Pattern with a 24-hour clock and seconds, in the letter syntax of SimpleDateFormat.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private int id;
    private String author;
    private Date when;
    private ElementOperation operation;
    private WorkSessionStatus status;
    private int elementId;
    private String elementCode;
    private String regionAndVersionNumber;
    private boolean archive;
    private String digest;
    private String profileCode;

    private State beforeState;
    private State afterState;

    public WorkSessionElementHistoryDto(int id,
                                        String author,
                                        WorkSessionStatus status,
                                        Date when,
                                        MpOperation operation,
                                        int elementId,
                                        String regionAndVersionNumber,
                                        Date publishDate) {
        this.id = id;
        this.author = author;
        // A published session reports its publish date as the time, and any other status reports
        // the given time, so publishDate is ignored unless the status is PUBLISHED.
        this.when = status == WorkSessionStatus.PUBLISHED ? publishDate : when;
        this.status = status;
        this.elementId = elementId;
        this.regionAndVersionNumber = regionAndVersionNumber;
        // The incoming MpOperation is converted once here; withOperation can later replace the
        // result.
        this.operation = ElementOperation.from(operation);
    }

    /**
     * Mutates this instance and returns it, so calls chain right after the constructor.
     */
    public WorkSessionElementHistoryDto withOperation(ElementOperation action) {
        this.operation = action;
        return this;
    }

    public WorkSessionElementHistoryDto withBeforeState(State state) {
        this.beforeState = state;
        return this;
    }

    public WorkSessionElementHistoryDto withAfterState(State state) {
        this.afterState = state;
        return this;
    }

    /**
     * Missing uids become empty strings, and trim removes the dangling space: before "A" and no
     * after gives "A ->", no before and after "B" gives "-> B", and neither gives "->".
     */
    public String getMessage() {
        return String.format("%s -> %s",
            StringUtils.defaultString(getBeforeUid()),
            StringUtils.defaultString(getAfterUid()))
            .trim();
    }

    public String getBeforeUid() {
        return beforeState != null ? beforeState.getUid() : null;
    }

    public String getAfterUid() {
        return afterState != null ? afterState.getUid() : null;
    }

    /**
     * Immutable snapshot of an element's identity; its uid is fixed at construction.
     */
    @Getter
    public static class State {

        private final String elementCode;
        private final String regionCode;
        private final String versionNumber;
        private final String uid;

        public State(String elementCode, String regionCode, String versionNumber) {
            this.elementCode = elementCode;
            this.regionCode = regionCode;
            this.versionNumber = versionNumber;
            this.uid = uid(elementCode, regionCode, versionNumber);
        }

        /**
         * With a region the uid is element@region/version, so code E, region R and version 3 give
         * "E@R/3"; without a region it is just the element code and the version is dropped.
         */
        private String uid(String elementCode, String regionCode, String versionNumber) {
            return regionCode != null ?
                elementCode + "@" + regionCode + "/" + versionNumber :
                elementCode;
        }
    }
}
