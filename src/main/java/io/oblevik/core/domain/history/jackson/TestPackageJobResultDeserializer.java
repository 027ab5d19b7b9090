/*
 * Rebuilds a TestPackageJobResult from JSON. Each element of the results array is turned into a
 * TestPackageImportResult with its builder, reading message, action, name and importStatus.
 * calculateOverallJobStatus runs once they are all attached. The job result starts from the
 * no-argument constructor, so only the results array is read from the JSON.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.snapshot.job.imp.testpackage.TestPackageImportResult;
import io.oblevik.core.snapshot.job.imp.testpackage.TestPackageJobResult;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.node.ArrayNode;

public class TestPackageJobResultDeserializer extends StdDeserializer<TestPackageJobResult> {

    public TestPackageJobResultDeserializer() {
        this(TestPackageJobResult.class);
    }

    protected TestPackageJobResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public TestPackageJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode node = deserializationContext.readTree(jsonParser);

        final TestPackageJobResult testPackageJobResult = new TestPackageJobResult();

        // findValue also searches nested nodes and returns null when no results field exists; a
        // non-array value makes this cast throw ClassCastException.
        final ArrayNode results = (ArrayNode) node.findValue("results");
        testPackageJobResult.addImportResults(deserializeImportResults(results));

        // Runs after addImportResults; moving it earlier would run it before any restored package
        // result is attached.
        testPackageJobResult.calculateOverallJobStatus();
        return testPackageJobResult;
    }

    private List<TestPackageImportResult> deserializeImportResults(ArrayNode results) {
        final List<TestPackageImportResult> testPacakageImportResults = new ArrayList<>();

        // Each element is read field by field, not through a registered deserializer. A missing
        // message, action, name or importStatus makes get return null and textValue throw
        // NullPointerException, and action and importStatus must match enum constant names
        // exactly. The list follows the array order and is empty for an empty array.
        results.forEach(element -> testPacakageImportResults.add(
                TestPackageImportResult.builder()
                        .message(element.get("message").textValue())
                        .action(TestPackageImportResult.Action.valueOf(element.get("action").textValue()))
                        .name(element.get("name").textValue())
                        .importStatus(GeneralImportStatus.valueOf(element.get("importStatus").textValue()))
                        .build())
        );

        return testPacakageImportResults;
    }
}
