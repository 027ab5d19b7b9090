/*
 * Collects the outcome of one evaluation: status, time and profiler report set by callers,
 * properties tracked by name in first-use order, and a list of timestamped messages. Lookups
 * create a tracked property on first use, so markValid and markMissing both register the property
 * and count a use, and markMissing also sets the status to INVALID. Message text goes through
 * String.format only when arguments are given, and an exception is stored as its full stack trace
 * under ERROR. Readers get unmodifiable views of the live collections.
 */
package io.oblevik.core.mp.context.evaluation;

import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportDto;
import io.oblevik.core.mp.context.ContextProperty;
import io.oblevik.core.mp.context.TrackedProperty;
import io.oblevik.runtime.engine.util.Printer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.output.StringBuilderWriter;

public class EvaluationResult {

    @Getter
    @Setter
    private long evaluationTime;

    @Getter
    @Setter
    private EvaluationStatus status = EvaluationStatus.OK;

    @Getter
    @Setter
    private DiagnosticCallStackReportDto profilerReport;

    private final Map<String, TrackedProperty> map = new LinkedHashMap<>();
    private final List<EvaluationMessage> messages = new ArrayList<>();

    public TrackedProperty get(String name, String dataType) {
        // Keyed by name only: the first lookup creates the property with an empty third field, and
        // later lookups return that entry even if dataType differs.
        return map.computeIfAbsent(name, (s) -> new TrackedProperty(new ContextProperty(name, dataType, "")));
    }

    public TrackedProperty get(ContextProperty property) {
        String name = property.getName();
        // If the name is already tracked, the passed property is ignored and the stored one is
        // returned.
        return map.computeIfAbsent(name, (s) -> new TrackedProperty(property));
    }

    public void markValid(ContextProperty property) {
        get(property).incrementUseCount();
    }

    public void markMissing(String name, String dataType) {
        TrackedProperty tp = get(name, dataType);
        tp.markMissing();
        tp.incrementUseCount();
        status = EvaluationStatus.INVALID;
    }

    public String toString(boolean full) {
        StringBuilder sb = new StringBuilder("EvaluationResult[");
        sb.append("status=").append(status);
        sb.append(", tracked props=").append(map.size());
        if (full) {
            sb.append(Printer.print(map.values(), "tracked properties"));
        }
        if (!messages.isEmpty()) {
            sb.append(Printer.print(messages, "messages fragment", 10, null));
        }
        sb.append(']');

        return sb.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public Collection<TrackedProperty> getTrackedProperties() {
        return Collections.unmodifiableCollection(map.values());
    }

    private void addMessage(EvaluationMessage msg) {
        messages.add(msg);
    }

    public void addWarning(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.WARN, resolve(msg, args)));
    }

    public void addError(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.ERROR, resolve(msg, args)));
    }

    public void addDebug(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.DEBUG, resolve(msg, args)));
    }

    private String resolve(String msg, Object... args) {
        // Without arguments the text is returned as is, so a literal % needs no escaping; with
        // arguments, resolve("took %d ms", 5) gives "took 5 ms".
        if (args == null || args.length == 0) {
            return msg;
        }

        return String.format(msg, args);
    }

    public void addError(Exception e) {
        StringBuilderWriter w = new StringBuilderWriter();
        PrintWriter pw = new PrintWriter(w);
        e.printStackTrace(pw);
        pw.close();
        // Passed with no arguments, so % signs in the trace are kept rather than parsed as format
        // codes.
        addError(w.toString());
    }

    public List<EvaluationMessage> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /**
     * Keeps the caller's timestamp instead of the creation time used by the add* methods, and
     * skips formatting.
     */
    public void addLog(EvaluationMessageType type, String text, long timestamp) {
        messages.add(new EvaluationMessage(type, text, timestamp));
    }
}
