/*
 * Tracks one ContextProperty together with its evaluation status, a use counter and its own
 * validation result. Status defaults to OK and the count to zero unless given; markInvalid and
 * markMissing overwrite the status, so the last call wins.
 */
package io.oblevik.core.mp.context;

import io.oblevik.core.mp.context.evaluation.PropertyEvaluationStatus;
import io.oblevik.core.mp.context.validation.PropertyValidationResult;

import lombok.Getter;

public class TrackedProperty {

    private @Getter ContextProperty property;
    private @Getter PropertyEvaluationStatus status;
    /**
     * Created per instance and never reassigned, so the getter always returns the same object.
     */
    private @Getter PropertyValidationResult validation = new PropertyValidationResult();

    private @Getter int useCount;

    public TrackedProperty(ContextProperty property, PropertyEvaluationStatus status, int useCount) {
        this.property = property;
        this.status = status;
        this.useCount = useCount;
    }

    public TrackedProperty(ContextProperty property, PropertyEvaluationStatus status) {
        this(property, status, 0);
    }

    public TrackedProperty(ContextProperty property) {
        this(property, PropertyEvaluationStatus.OK);
    }

    /**
     * Adds one use; nothing in this class resets the count.
     */
    public void incrementUseCount() {
        this.useCount += 1;
    }

    public void markInvalid() {
        this.status = PropertyEvaluationStatus.INVALID;
    }

    public void markMissing() {
        this.status = PropertyEvaluationStatus.MISSING;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TrackedProperty[");
        sb.append("property=").append(this.property);
        sb.append(", status=").append(this.status);
        sb.append(", useCount=").append(this.useCount);
        // Errors are listed only when the validation reports any.
        if (this.validation.hasError()) {
            sb.append(", errors=").append(this.validation.getErrors());
        }
        sb.append(']');
        return sb.toString();
    }
}
