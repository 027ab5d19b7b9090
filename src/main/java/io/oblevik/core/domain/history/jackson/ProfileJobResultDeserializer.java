/*
 * Rebuilds a ProfileJobResult from JSON by reading only the results array. Each element is bound
 * as a ProfileImportResult through the deserialization context, and calculateOverallJobStatus runs
 * once all of them are added. No jobStatus or message field is read; the job result starts from
 * the no-argument constructor.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.profile.ProfileImportResult;
import io.oblevik.core.snapshot.job.imp.result.ProfileJobResult;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.node.ArrayNode;

public class ProfileJobResultDeserializer extends StdDeserializer<ProfileJobResult> {

    public ProfileJobResultDeserializer() {
        this(ProfileJobResult.class);
    }

    protected ProfileJobResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public ProfileJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode root = deserializationContext.readTree(jsonParser);
        final ProfileJobResult profileJobResult = new ProfileJobResult();

        // findValue can match a nested results field and returns null when none exists. A
        // non-array value fails the cast with ClassCastException.
        final ArrayNode results = (ArrayNode) root.findValue("results");
        profileJobResult.addImportResults(deserializeImportResults(deserializationContext, results));
        // Runs after the results are attached; called earlier, it would see none of them.
        profileJobResult.calculateOverallJobStatus();
        return profileJobResult;
    }

    private List<ProfileImportResult> deserializeImportResults(DeserializationContext deserializationContext, ArrayNode results)
            throws JacksonException {
        final List<ProfileImportResult> profileImportResults = new ArrayList<>();

        for (final JsonNode element : results) {
            // Each element goes back through the context, so whichever deserializer it holds for
            // ProfileImportResult builds it, such as ProfileImportResultDeserializer when
            // registered. The list keeps the array order.
            profileImportResults.add(deserializationContext.readTreeAsValue(element, ProfileImportResult.class));
        }

        return profileImportResults;
    }
}
