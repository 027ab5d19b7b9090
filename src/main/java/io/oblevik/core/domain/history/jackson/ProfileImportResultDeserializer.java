/*
 * Rebuilds a ProfileImportResult and its child results from JSON by hand, without delegating to
 * other deserializers. The constructor takes status, action, profile code and message. Region
 * results from the regionImportResults array are then added, a configuration result is set only
 * when that field is not JSON null, and a context result is always set. Each child result is built
 * from its own importStatus, profileCode and message, and region results also read regionCode into
 * a RegionIdentifier.
 */
package io.oblevik.core.domain.history.jackson;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.profile.ContextImportResult;
import io.oblevik.core.imports.profile.ProfileConfigurationImportResult;
import io.oblevik.core.imports.profile.ProfileImportResult;
import io.oblevik.core.imports.profile.region.RegionImportResult;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.node.ArrayNode;

public class ProfileImportResultDeserializer extends StdDeserializer<ProfileImportResult> {

    public ProfileImportResultDeserializer() {
        this(ProfileImportResult.class);
    }

    protected ProfileImportResultDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public ProfileImportResult deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext)
            throws JacksonException {
        final JsonNode node = deserializationContext.readTree(jsonParser);
        final ProfileImportResult profileImportResult = new ProfileImportResult(
                GeneralImportStatus.valueOf(node.get("importStatus").textValue()),
                extractAction(node),
                node.get("profileCode").textValue(),
                node.get("message").textValue()
        );
        // findValue searches nested nodes too. When no regionImportResults field exists, it yields
        // null, and iterating it later throws NullPointerException.
        final ArrayNode regionResults = (ArrayNode) node.findValue("regionImportResults");
        profileImportResult.addRegionImportResults(deserializeRegionImportResults(regionResults));

        final JsonNode configurationImportResult = node.get("configurationImportResult");
        // A JSON null arrives as a NullNode, so this skips the setter and leaves the configuration
        // result unset. If the field is absent altogether, get returns null and isNull throws
        // NullPointerException.
        if (!configurationImportResult.isNull()) {
            profileImportResult.setProfileConfigurationImportResult(prepareProfileConfiguration(configurationImportResult));
        }

        // Unlike the configuration result, no null check guards this one, so contextImportResult
        // must be present as an object with an importStatus field.
        profileImportResult.setContextImportResult(prepareContext(node.get("contextImportResult")));
        return profileImportResult;
    }

    private ProfileImportResult.Action extractAction(JsonNode node) {
        final String actionValue = node.get("action").textValue();
        // action may be missing a value. When textValue gives null, the Action is null, instead of
        // passing null to valueOf, which would throw NullPointerException.
        return actionValue != null ? ProfileImportResult.Action.valueOf(actionValue) : null;
    }

    private ContextImportResult prepareContext(JsonNode contextImportResult) {
        // Builds the context result from that node's own importStatus, profileCode and message,
        // ignoring the parent's values.
        return new ContextImportResult(
                GeneralImportStatus.valueOf(contextImportResult.get("importStatus").textValue()),
                contextImportResult.get("profileCode").textValue(),
                contextImportResult.get("message").textValue()
        );
    }

    private ProfileConfigurationImportResult prepareProfileConfiguration(JsonNode configurationImportResult) {
        return new ProfileConfigurationImportResult(
                GeneralImportStatus.valueOf(configurationImportResult.get("importStatus").textValue()),
                configurationImportResult.get("profileCode").textValue(),
                configurationImportResult.get("message").textValue()
        );
    }

    private Collection<RegionImportResult> deserializeRegionImportResults(ArrayNode regionResults)
            throws JacksonException {
        final List<RegionImportResult> regionImportResults = new ArrayList<>();

        // forEach visits the array in order, so region results keep their JSON order; an empty
        // array gives an empty list.
        regionResults.forEach(element -> regionImportResults.add(prepareRegionImportResult(element)));
        return regionImportResults;
    }

    private RegionImportResult prepareRegionImportResult(JsonNode element) {
        return new RegionImportResult(
                GeneralImportStatus.valueOf(element.get("importStatus").textValue()),
                new RegionIdentifier(element.get("profileCode").textValue(), element.get("regionCode").textValue()),
                element.get("message").textValue()
        );
    }
}
