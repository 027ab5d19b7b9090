package io.oblevik.core.mp.api.dto.worksession;

import java.io.Serializable;
import java.util.Date;

import lombok.Value;

/**
 * History record of an element changed in a work session: which element, what was done to it,
 * when and by whom, and in which region version ("regionCode/versionNumber", or null).
 */
@Value
public class WorkSessionChangedElementDto implements Serializable {
    Integer id;
    int elementId;
    String code;
    Date operationDate;
    MpOperation operation;
    String modifiedBy;
    MpElementType elementType;
    String regionVersion;
}
