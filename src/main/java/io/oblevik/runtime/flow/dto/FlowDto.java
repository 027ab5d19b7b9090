package io.oblevik.runtime.flow.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The body of a flow: positional arguments, nodes (the first one starts the run) and the names of the outputs
 * returned (all assigned outputs, in assignment order, when empty).
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlowDto {

    private List<FlowArgumentDto> arguments = new ArrayList<>();
    private List<NodeDto> nodes = new ArrayList<>();
    private List<String> outputs = new ArrayList<>();
}
