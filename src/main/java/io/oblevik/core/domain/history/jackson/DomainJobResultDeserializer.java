/*
 * Rebuilds a DomainJobResult from JSON. jobStatus and message come from text fields, and the
 * object under profileImportResults becomes a map from each property name to a DomainImportResult.
 * Each map value is bound through the deserialization context, so whatever deserializer it holds
 * for DomainImportResult builds the entry, for example DomainImportResultDeserializer when that
 * one is registered.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.domain.DomainImportResult;
import io.oblevik.core.snapshot.job.imp.domain.DomainJobResult;

import java.util.HashMap;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;

public class DomainJobResultDeserializer extends StdDeserializer<DomainJobResult> {

    public DomainJobResultDeserializer() {
        this(DomainJobResult.class);
    }

    protected DomainJobResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public DomainJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode root = deserializationContext.readTree(jsonParser);
        // findValue also searches nested nodes, so this takes the first profileImportResults field
        // it meets anywhere in the tree. If there is none, results is null and the loop below
        // fails with a NullPointerException.
        final JsonNode results = root.findValue("profileImportResults");
        final DomainJobResult domainJobResult = new DomainJobResult(
                GeneralImportStatus.valueOf(root.get("jobStatus").textValue()),
                root.get("message").textValue(),
                deserializeImportResults(deserializationContext, results)
        );
        return domainJobResult;
    }

    private Map<String, DomainImportResult> deserializeImportResults(DeserializationContext deserializationContext, JsonNode results)
            throws JacksonException {
        // A HashMap keeps one value per key and no key order. For example, an object with
        // properties A and B yields two entries keyed A and B, and they may come back in either
        // order.
        Map<String, DomainImportResult> domainImportResultMap = new HashMap<>();

        for (Map.Entry<String, JsonNode> entry : results.properties()) {
            domainImportResultMap.put(entry.getKey(), deserializationContext.readTreeAsValue(entry.getValue(), DomainImportResult.class));
        }

        return domainImportResultMap;
    }
}
