/*
 * Tracks one work-session element through a rebase. The final fields record its identity, its base
 * element and the operation as captured. The mutable fields collect the outcome: new base id,
 * operation and code, a reason when rebasing is impossible, and flags. Setting tmpHistoryHead
 * marks the element as a history head and supplies its new id.
 */
package io.oblevik.core.mp.api.dto.worksession;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class WorkSessionRebaseElement {

    private final int wsElementId;
    private final int elementId;
    /**
     * Boxed, so it can be null, whereas newBaseElementId is a primitive that defaults to 0.
     */
    private final Integer baseElementId;
    private final String code;
    private final Date operationDate;
    private final MpOperation operation;
    private final MpElementType elementType;

    private int newBaseElementId;
    private MpOperation newOperation;
    private String newCode;
    private String reasonWhyNotPossible;
    private Date lastOperationDate;
    private String lastOperationUser;
    private boolean regionChange;
    private boolean removedInHistory;
    private boolean duplicatedCode;
    private DomainElementDto tmpHistoryHead;
    private int sid;
    private boolean invalidCollectionCardinality;

    public WorkSessionRebaseElement(int wsElementId,
                                    int elementId,
                                    Integer baseElementId,
                                    String code,
                                    Date operationDate,
                                    MpOperation operation,
                                    MpElementType elementType) {
        this.wsElementId = wsElementId;
        this.elementId = elementId;
        this.baseElementId = baseElementId;
        this.code = code;
        this.operationDate = operationDate;
        this.operation = operation;
        this.elementType = elementType;
    }

    public boolean isHistoryHead() {
        return tmpHistoryHead != null;
    }

    /**
     * Callers must check isHistoryHead first, because a null tmpHistoryHead makes this throw
     * NullPointerException.
     */
    public int getNewId() {
        return tmpHistoryHead.getId();
    }

    /**
     * Only the history-head, regionChange and removedInHistory flags count; duplicatedCode and
     * invalidCollectionCardinality do not.
     */
    public boolean isStatusSet() {
        return isHistoryHead() || regionChange || removedInHistory;
    }
}
