/*
 * Turns a test result value into a ComputedResult of column headers and a display string, choosing
 * the conversion by the value's runtime type. Table-like values go through TesterStringifier with
 * the given ColumnDelimiter and take their headers from the row keys; flow results become a JSON
 * object of stringified entries with the map keys as headers; anything else is stringified without
 * headers.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.test.TestElementResult;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tools.jackson.databind.ObjectMapper;

public class TesterConverter {

    /**
     * Used here to serialize flow result maps to JSON.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static ComputedResult convert(TestElementResult result, ColumnDelimiter columnDelimiter) {
        var resultValue = result.getResultValue();
        return convertResultValue(resultValue, columnDelimiter);
    }

    /**
     * RhinoMultiValue is unwrapped to its raw data and rewrapped in a ParamValueImpl, so
     * script-produced tables take the same path as ParamValue; null yields an empty
     * ComputedResult.
     */
    public static ComputedResult convertResultValue(Object resultValue, ColumnDelimiter columnDelimiter) {

        if (resultValue == null) {
            return new ComputedResult();
        } else if (resultValue instanceof RhinoMultiValue rv) {
            return convertParamValue(new ParamValueImpl(rv.raw()), columnDelimiter);
        } else if (resultValue instanceof ParamValue pv) {
            return convertParamValue(pv, columnDelimiter);
        } else if (resultValue instanceof FlowResult fr) {
            return convertFlowResult(fr, columnDelimiter);
        } else {
            return convertAnyValue(resultValue, columnDelimiter);
        }
    }

    private static ComputedResult convertParamValue(ParamValue resultValue, ColumnDelimiter columnDelimiter) {
        String stringValue = TesterStringifier.stringify(resultValue, columnDelimiter);
        List<String> headers = extractHeadersFromParamValue(resultValue);
        return new ComputedResult(headers, stringValue);

    }

    /**
     * Each entry value is stringified on its own, then the whole map is written as one JSON
     * object; a serialization failure is rethrown as an unchecked RuntimeException.
     */
    private static ComputedResult convertFlowResult(FlowResult resultValue, ColumnDelimiter columnDelimiter) {
        Map<String, Object> rawMap = resultValue.getResult();
        Map<String, String> resultMap = rawMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> TesterStringifier.stringify(e.getValue(), columnDelimiter)));
        var headers = extractHeadersFromFlow(resultValue);
        try {
            var json = OBJECT_MAPPER.writeValueAsString(resultMap);
            return new ComputedResult(headers, json);

        } catch (Exception e) {
            throw new RuntimeException("Error serializing resultMap", e);
        }
    }

    private static List<String> extractHeadersFromFlow(FlowResult resultValue) {
        return new ArrayList<>(resultValue.getResult().keySet());
    }

    private static ComputedResult convertAnyValue(Object resultValue, ColumnDelimiter columnDelimiter) {
        return new ComputedResult(TesterStringifier.stringify(resultValue, columnDelimiter));
    }

    /**
     * Collects the union of keys across all rows, keeping first-seen order and dropping
     * duplicates, e.g. rows with keys {a, b} and {b, c} give [a, b, c], in the order each row's
     * map yields them.
     */
    private static List<String> extractHeadersFromParamValue(ParamValue paramValue) {
        return
                paramValue.rows()
                        .stream()
                        .map(MultiValue::toMap)
                        .flatMap(m -> m.keySet().stream())
                        .distinct()
                        .collect(Collectors.toList());
    }

}
