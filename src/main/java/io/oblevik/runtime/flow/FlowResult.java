package io.oblevik.runtime.flow;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * The named outputs of a flow run, in the order the flow declares or assigns them.
 */
@Getter
public class FlowResult {

    private final Map<String, Object> result;

    public FlowResult(Map<String, Object> result) {
        this.result = new LinkedHashMap<>(result);
    }

    public Object get(String name) {
        return result.get(name);
    }

    @Override
    public String toString() {
        return "FlowResult" + result;
    }
}
