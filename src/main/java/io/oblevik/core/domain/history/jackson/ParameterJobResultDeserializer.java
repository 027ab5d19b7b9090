/*
 * Rebuilds a ParameterJobResult from JSON. The constructor takes the job status and message, the
 * results array is bound as a List of ParameterImportResult through the deserialization context,
 * and then calculateOverallJobStatus runs. Each element is handled by whatever deserializer the
 * context holds for ParameterImportResult.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.snapshot.job.imp.result.ParameterJobResult;

import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.type.CollectionType;

public class ParameterJobResultDeserializer extends StdDeserializer<ParameterJobResult> {

    public ParameterJobResultDeserializer() {
        this(ParameterJobResult.class);
    }

    protected ParameterJobResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public ParameterJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode root = deserializationContext.readTree(jsonParser);

        final ParameterJobResult parameterJobResult = new ParameterJobResult(
                GeneralImportStatus.valueOf(root.get("jobStatus").textValue()),
                root.get("message").textValue()
        );

        // findValue can match a nested results field and returns null if none exists; the cast
        // throws ClassCastException when the value is not an array.
        final ArrayNode results = (ArrayNode) root.findValue("results");
        parameterJobResult.addImportResults(extractImportResults(deserializationContext, results));
        // Called only after addImportResults, so the restored results are attached when it runs.
        parameterJobResult.calculateOverallJobStatus();
        return parameterJobResult;
    }

    private List<ParameterImportResult> extractImportResults(DeserializationContext deserializationContext, ArrayNode results)
            throws JacksonException {
        // Builds the List of ParameterImportResult type at runtime, since List.class alone loses
        // the element type to erasure and the elements would not be bound as
        // ParameterImportResult.
        final CollectionType javaType = deserializationContext.getTypeFactory()
                .constructCollectionType(List.class, ParameterImportResult.class);

        return deserializationContext.readTreeAsValue(results, javaType);
    }

}
