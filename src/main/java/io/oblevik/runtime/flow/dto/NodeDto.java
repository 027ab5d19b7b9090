package io.oblevik.runtime.flow.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A step of a flow: its actions run in order, then the first transition whose condition holds (a transition
 * without condition always holds) leads to the next node; with none the flow ends.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeDto {

    private String id;
    private String name;
    private List<ActionDto> actions = new ArrayList<>();
    private List<TransitionDto> transitions = new ArrayList<>();
}
