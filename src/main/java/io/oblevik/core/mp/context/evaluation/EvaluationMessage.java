package io.oblevik.core.mp.context.evaluation;

import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString(exclude = "timestamp")
@AllArgsConstructor
@RequiredArgsConstructor
public class EvaluationMessage {
    private final EvaluationMessageType type;
    private final String message;
    /**
     * Not final, so the two-argument constructor leaves it at the creation time. It is excluded from toString
     * but used by format().
     */
    private long timestamp = System.currentTimeMillis();

    public String format() {
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(DateFormatUtils.formatDateTimeWithMillis(new Date(this.timestamp))).append(']').append(this.message);
        return builder.toString();
    }
}
