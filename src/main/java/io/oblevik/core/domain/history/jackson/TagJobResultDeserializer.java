/*
 * Rebuilds a TagJobResult from JSON. One TagImportResult is built per element of the results array
 * with its builder, reading message, action, categoryCode and importStatus.
 * calculateOverallJobStatus runs after all of them are added. The job result itself comes from the
 * no-argument constructor, so no job-level field is read.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.tag.TagImportResult;
import io.oblevik.core.snapshot.job.imp.result.TagJobResult;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.node.ArrayNode;

public class TagJobResultDeserializer extends StdDeserializer<TagJobResult> {

    public TagJobResultDeserializer() {
        this(TagJobResult.class);
    }

    protected TagJobResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public TagJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode node = deserializationContext.readTree(jsonParser);
        final TagJobResult tagJobResult = new TagJobResult();

        // findValue may return a nested results field, or null if there is none. The cast throws
        // ClassCastException when the value is not an array.
        final ArrayNode results = (ArrayNode) node.findValue("results");
        tagJobResult.addImportResults(deserializeImportResults(results));

        // Kept after addImportResults so the restored tag results are already attached when it
        // runs.
        tagJobResult.calculateOverallJobStatus();
        return tagJobResult;
    }

    private List<TagImportResult> deserializeImportResults(ArrayNode results) {
        final List<TagImportResult> tagImportResults = new ArrayList<>();

        // Every element must carry all four fields, because get returns null for a missing one and
        // textValue then throws NullPointerException. action and importStatus must match enum
        // constant names exactly. An empty array yields an empty list, and the order follows the
        // array.
        results.forEach(element -> tagImportResults.add(
                TagImportResult.builder()
                        .message(element.get("message").textValue())
                        .action(TagImportResult.Action.valueOf(element.get("action").textValue()))
                        .categoryCode(element.get("categoryCode").textValue())
                        .importStatus(GeneralImportStatus.valueOf(element.get("importStatus").textValue()))
                        .build())
        );

        return tagImportResults;
    }
}
