/*
 * Turns a receiving environment's text answer into an EnvironmentExportResult using one Jackson
 * ObjectMapper held by the component. It requires two integer counts and collects optional
 * per-step name and result pairs. Each rejection quotes at most 200 characters of the answer.
 */
package io.oblevik.core.environment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Reads the answer of a receiving environment:
 * {@code {"stepsCount": 3, "executedCount": 3, "stepsResults": [{"stepName": "…", "result": "…"}]}}.
 * A missing, blank or malformed answer gives UnparsableExportResult.
 */
@Component
public class JsonEnvironmentResultExtractor implements EnvironmentResultExtractor {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public EnvironmentExportResult extract(String responseBody) {
        if (StringUtils.isBlank(responseBody)) {
            throw new UnparsableExportResult("empty answer of the target environment");
        }
        try {
            JsonNode root = objectMapper.readTree(responseBody);
            JsonNode stepsCount = root.get("stepsCount");
            JsonNode executedCount = root.get("executedCount");
            // isInt holds only for JSON integers that fit an int, so a quoted "3", 3.0 or a
            // long-sized number is rejected here and intValue at the return never truncates.
            if (stepsCount == null || !stepsCount.isInt() || executedCount == null || !executedCount.isInt()) {
                throw new UnparsableExportResult("answer without step counts: " + StringUtils.abbreviate(responseBody, 200));
            }
            List<EnvironmentExportResult.StepResult> steps = new ArrayList<>();
            JsonNode results = root.get("stepsResults");
            // A missing or non-array stepsResults is not an error; the result then carries an
            // empty step list.
            if (results != null && results.isArray()) {
                for (JsonNode step : results) {
                    // Elements lacking a field, or not objects at all, give null for that field
                    // rather than failing the whole answer.
                    steps.add(new EnvironmentExportResult.StepResult(text(step, "stepName"), text(step, "result")));
                }
            }
            return new EnvironmentExportResult(stepsCount.intValue(), executedCount.intValue(), steps);
        } catch (JacksonException e) {
            throw new UnparsableExportResult("answer is not JSON: " + StringUtils.abbreviate(responseBody, 200));
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // An absent field and an explicit JSON null both give null; a number such as 3 comes back
        // as the text "3".
        return value == null || value.isNull() ? null : value.asString();
    }
}
