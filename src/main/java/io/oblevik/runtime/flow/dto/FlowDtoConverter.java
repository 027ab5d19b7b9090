package io.oblevik.runtime.flow.dto;

import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads and writes the flow body text: indented JSON, so element names and expressions appear literally.
 */
public final class FlowDtoConverter {

    private static final JsonMapper MAPPER = JsonMapper.builder()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    private FlowDtoConverter() {
    }

    /**
     * A null or blank body is an empty flow.
     */
    public static FlowDto convertToDto(String body) {
        if (body == null || body.isBlank()) {
            return new FlowDto();
        }
        return MAPPER.readValue(body, FlowDto.class);
    }

    public static String convertToString(FlowDto flow) {
        return MAPPER.writeValueAsString(flow == null ? new FlowDto() : flow);
    }
}
