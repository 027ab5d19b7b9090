/*
 * Pairs an element code with its ComparisonStatus for display.
 */
package io.oblevik.core.mp.api.dto.extract;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class ExtractComparisonStatus {

    public final static String CODE_PROPERTY = "elementCode";

    public final static String STATUS_PROPERTY= "statusMsg";

    private final String elementCode;

    private final ComparisonStatus status;

    /**
     * Throws NullPointerException when the status is null.
     */
    public String getStatusRepresentation() {
        return status.getRepresentation();
    }

}
