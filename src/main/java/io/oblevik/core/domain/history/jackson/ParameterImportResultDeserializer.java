/*
 * Rebuilds a ParameterImportResult from one flat JSON object in a single constructor call.
 * importStatus and action are parsed as enum names, and message and path are copied as text.
 * parameterCode, profileCode, regionCode and version are grouped into a ParameterIdentifier.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.parameter.ParameterIdentifier;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;

public class ParameterImportResultDeserializer extends StdDeserializer<ParameterImportResult> {

    public ParameterImportResultDeserializer() {
        this(ParameterImportResult.class);
    }

    protected ParameterImportResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public ParameterImportResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode root = deserializationContext.readTree(jsonParser);

        // Arguments follow this constructor's order, which takes path before action.
        // FunctionImportResult, by contrast, receives its path afterwards through withPath.
        return new ParameterImportResult(
                GeneralImportStatus.valueOf(root.get("importStatus").textValue()),
                extractParameterIdentifier(root),
                root.get("message").textValue(),
                root.get("path").textValue(),
                ImportResult.ImportAction.valueOf(root.get("action").textValue())
        );
    }

    private ParameterIdentifier extractParameterIdentifier(JsonNode root) {
        // Each part is read with get and textValue, so a missing field throws NullPointerException
        // instead of yielding a partly filled identifier.
        return new ParameterIdentifier(
                root.get("parameterCode").textValue(),
                root.get("profileCode").textValue(),
                root.get("regionCode").textValue(),
                root.get("version").textValue()
        );
    }
}
