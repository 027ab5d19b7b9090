/*
 * Rebuilds a FunctionImportResult from one flat JSON object. Status, action and message are read
 * directly, and the four code and version fields are grouped into a FunctionIdentifier. An
 * optional logLevel becomes a FunctionLogLevel. The path is applied last through withPath, and
 * whatever withPath returns is the value handed back to Jackson.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.mp.api.dto.function.FunctionIdentifier;
import io.oblevik.runtime.function.log.FunctionLogLevel;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;

public class FunctionImportResultDeserializer extends StdDeserializer<FunctionImportResult> {

    public FunctionImportResultDeserializer() {
        this(FunctionImportResult.class);
    }

    protected FunctionImportResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public FunctionImportResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode root = deserializationContext.readTree(jsonParser);

        final FunctionImportResult functionImportResult = new FunctionImportResult(
                GeneralImportStatus.valueOf(root.get("importStatus").textValue()),
                ImportResult.ImportAction.valueOf(root.get("action").textValue()),
                prepareFunctionIdentifier(root),
                root.get("message").textValue(),
                prepareFunctionLogLevel(root)
        );

        return functionImportResult.withPath(root.get("path").textValue());
    }

    private FunctionLogLevel prepareFunctionLogLevel(JsonNode root) {
        final String logLevel = root.get("logLevel").textValue();
        // logLevel is the only field here treated as optional. When textValue gives null, the
        // level stays null instead of reaching valueOf, which would throw NullPointerException on
        // a null name.
        return logLevel != null ? FunctionLogLevel.valueOf(logLevel) : null;
    }

    private FunctionIdentifier prepareFunctionIdentifier(JsonNode root) {
        // All four identifier parts are read from the top level of the same object, not from a
        // nested identifier node. A missing one makes get return null and textValue throw.
        return new FunctionIdentifier(
                root.get("functionCode").textValue(),
                root.get("profileCode").textValue(),
                root.get("regionCode").textValue(),
                root.get("version").textValue()
        );
    }
}
