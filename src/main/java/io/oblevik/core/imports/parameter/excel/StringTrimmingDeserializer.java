/*
 * Jackson deserializer that returns the current token's text with both ends trimmed by
 * StringUtils.trim.
 */
package io.oblevik.core.imports.parameter.excel;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

public class StringTrimmingDeserializer extends ValueDeserializer<String> {

    @Override
    public String deserialize(JsonParser jsonParser, DeserializationContext ctxt) {
        return StringUtils.trim(jsonParser.getText());
    }
}
