package io.oblevik.runtime.flow.dto;

import io.oblevik.runtime.flow.ActionType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One action of a node. For FUNCTION, DECISION_TABLE and FLOW the value is the target element's name, optionally
 * followed by an output selector in brackets ({@code "calc[1]"}: 1-based output position, or an output name); for
 * EXPRESSION it is JavaScript. The args are JavaScript expressions giving the call's arguments. The result is
 * stored in the variable named by output, if any.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionDto {

    private ActionType type;
    private String value;
    private List<String> args = new ArrayList<>();
    private String output;
}
