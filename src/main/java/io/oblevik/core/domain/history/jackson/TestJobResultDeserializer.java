/*
 * Rebuilds a TestJobResult from JSON. Each element of the results array becomes a TestImportResult
 * built with its builder from message, action, name and importStatus, and
 * calculateOverallJobStatus runs after they are added. Because the job result uses its no-argument
 * constructor, no job-level status or message is read from the JSON.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.snapshot.job.imp.test.TestImportResult;
import io.oblevik.core.snapshot.job.imp.test.TestJobResult;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.node.ArrayNode;

public class TestJobResultDeserializer extends StdDeserializer<TestJobResult> {

    public TestJobResultDeserializer() {
        this(TestJobResult.class);
    }

    protected TestJobResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public TestJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode node = deserializationContext.readTree(jsonParser);

        final TestJobResult testJobResult = new TestJobResult();

        // findValue searches nested nodes as well and returns null when no results field exists. A
        // value that is not an array fails this cast with ClassCastException.
        final ArrayNode results = (ArrayNode) node.findValue("results");
        testJobResult.addImportResults(deserializeImportResults(results));

        // Placed after addImportResults, so the restored test results are attached before it runs.
        testJobResult.calculateOverallJobStatus();
        return testJobResult;
    }

    private List<TestImportResult> deserializeImportResults(ArrayNode results) {
        final List<TestImportResult> testImportResults = new ArrayList<>();

        // Builds the results directly from each element's fields, without delegating to a
        // registered deserializer. A missing field makes get return null and textValue throw, and
        // an unknown action or status name makes valueOf throw IllegalArgumentException. Array
        // order is kept, and an empty array yields an empty list.
        results.forEach(element -> testImportResults.add(
                TestImportResult.builder()
                        .message(element.get("message").textValue())
                        .action(TestImportResult.Action.valueOf(element.get("action").textValue()))
                        .name(element.get("name").textValue())
                        .importStatus(GeneralImportStatus.valueOf(element.get("importStatus").textValue()))
                        .build())
        );

        return testImportResults;
    }
}
