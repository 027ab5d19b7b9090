/*
 * Rebuilds a FunctionJobResult from JSON. The job status and message go into the constructor, then
 * the results array is bound element by element as FunctionImportResult values, using a list type
 * built at runtime. calculateOverallJobStatus runs once the list is attached.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.snapshot.job.imp.result.FunctionJobResult;

import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.type.CollectionType;

public class FunctionJobResultDeserializer extends StdDeserializer<FunctionJobResult> {

    public FunctionJobResultDeserializer() {
        this(FunctionJobResult.class);
    }

    protected FunctionJobResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public FunctionJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode node = deserializationContext.readTree(jsonParser);
        // valueOf accepts only an exact GeneralImportStatus constant name. An unknown name throws
        // IllegalArgumentException, and a missing jobStatus field throws NullPointerException,
        // because get returns null.
        final GeneralImportStatus generalImportStatus = GeneralImportStatus.valueOf(node.get("jobStatus").textValue());
        final FunctionJobResult functionJobResult = new FunctionJobResult(generalImportStatus, node.get("message").textValue());

        // findValue searches nested nodes too, so a results field inside a child object can be
        // picked up. A non-array value fails this cast with ClassCastException.
        final ArrayNode results = (ArrayNode) node.findValue("results");
        functionJobResult.addImportResults(deserializeImportResults(deserializationContext, results));
        // Kept after addImportResults; moving it above would run it with none of the restored
        // results attached.
        functionJobResult.calculateOverallJobStatus();
        return functionJobResult;
    }

    private List<FunctionImportResult> deserializeImportResults(DeserializationContext deserializationContext, ArrayNode results)
            throws JacksonException {
        // A runtime collection type keeps the element type that erasure would drop from
        // List.class. Without it, the elements would not be bound as FunctionImportResult.
        final CollectionType javaType = deserializationContext.getTypeFactory()
                .constructCollectionType(List.class, FunctionImportResult.class);

        return deserializationContext.readTreeAsValue(results, javaType);
    }

}
