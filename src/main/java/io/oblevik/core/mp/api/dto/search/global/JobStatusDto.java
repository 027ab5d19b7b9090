package io.oblevik.core.mp.api.dto.search.global;

import java.io.Serializable;

import lombok.Value;

/**
 * Outcome of the search job of one category: its status, how many entries it found, and the
 * message of a warning or error (null otherwise).
 */
@Value
public class JobStatusDto implements Serializable {
    JobStatus status;
    int entriesCount;
    String message;
}
