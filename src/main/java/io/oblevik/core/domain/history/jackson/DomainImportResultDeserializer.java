/*
 * Rebuilds a DomainImportResult from a JSON tree. The import status and the message are read as
 * text fields, while the nested domainImportStatus object is passed back to the deserialization
 * context to be bound as a DomainImportStatus. The result is built first, and the message is set
 * afterwards through its setter.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.domain.DomainImportResult;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;

public class DomainImportResultDeserializer extends StdDeserializer<DomainImportResult> {

    public DomainImportResultDeserializer() {
        this(DomainImportResult.class);
    }

    /**
     * Takes a raw Class so that a subclass can bind a different value type; the no-argument
     * constructor passes DomainImportResult.
     */
    protected DomainImportResultDeserializer(Class valueClass) {
        super(valueClass);
    }

    @Override
    public DomainImportResult deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode root = deserializationContext.readTree(jsonParser);
        final DomainImportResult importResult = new DomainImportResult(
                GeneralImportStatus.valueOf(root.get("importStatus").textValue()),
                extractDomainImportStatus(deserializationContext, root)
        );

        importResult.setMessage(root.get("message").textValue());
        return importResult;
    }

    private DomainImportStatus extractDomainImportStatus(DeserializationContext deserializationContext, JsonNode root) throws JacksonException {
        // Binding goes through the context, so the deserializer it holds for DomainImportStatus
        // does the work for the nested object.
        return deserializationContext.readTreeAsValue(root.get("domainImportStatus"), DomainImportStatus.class);
    }
}
