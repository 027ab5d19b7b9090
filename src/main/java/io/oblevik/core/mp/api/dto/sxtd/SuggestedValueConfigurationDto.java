/*
 * Holds an attribute's value suggester settings: the attribute id, the value provider name and a
 * string settings map. Single keys go through setValueProviderSettingsProperty, which creates a
 * HashMap on first use. The map overload of setValueProviderSettings replaces the whole map. The
 * list overload serializes the list into one CSV row with opencsv and stores it under the "values"
 * key.
 */
package io.oblevik.core.mp.api.dto.sxtd;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Context attribute value suggester configuration
 */
@NoArgsConstructor
@Getter
@Setter
@Slf4j
public class SuggestedValueConfigurationDto implements Serializable {

    private static final long serialVersionUID = -2096812393393520123L;

    private Integer attributeId;

    private String valueProviderName;

    private Map<String, String> valueProviderSettings;

    public SuggestedValueConfigurationDto(Integer attributeId) {
        this.attributeId = attributeId;
    }

    public void setValueProviderSettings(Map<String, String> valueProviderSettings) {
        // Replaces the whole map by reference, dropping any keys set earlier, "values" included.
        this.valueProviderSettings = valueProviderSettings;
    }

    public void setValueProviderSettingsProperty(String key, String value) {
        // Creates the map lazily so single properties can be set without first supplying a map;
        // HashMap also keeps null values.
        if (valueProviderSettings == null) {
            this.valueProviderSettings = new HashMap<>();
        }

        this.valueProviderSettings.put(key, value);
    }

    /*
     Writes all list elements as a single CSV row under the "values" setting.
     Backslashes are doubled first; quotation marks are escaped by the CSV writer.
     */
    public void setValueProviderSettings(List<String> enumSuggestedValuesList) {
        if (enumSuggestedValuesList == null) {
            // A null list stores a "values" entry with a null value instead of removing the key.
            setValueProviderSettingsProperty("values", null);
            return;
        }

        StringWriter stringWriter = new StringWriter();
        // With opencsv defaults, each element is quoted and separated by commas, embedded quotes
        // are doubled, and the row ends with a newline; for example ["a","b"] becomes "a","b"
        // followed by a newline.
        CSVWriter csvWriter = new CSVWriter(stringWriter);

        // Backslashes are doubled before writing; for example the element a\b is written as a\\b.
        String[] replacedSuggestedValuesArray = getArrayWithReplacedEscapeCharacters(enumSuggestedValuesList);
        csvWriter.writeNext(replacedSuggestedValuesArray);

        String valuesSerialized = stringWriter.toString();

        try {
            csvWriter.close();
        }
        catch (IOException e) {
            // A failure while closing is only logged as a warning, so the text already read is
            // still stored below.
            log.warn(e.getMessage(), e);
        }

        setValueProviderSettingsProperty("values", valuesSerialized);
    }

    /**
     * Keeps the list order, so the CSV columns follow the list order; an empty list gives an empty
     * array.
     */
    private String[] getArrayWithReplacedEscapeCharacters(List<String> enumSuggestedValuesList) {
        return enumSuggestedValuesList.stream()
            .map((input) -> input.replace("\\", "\\\\"))
            .toArray(String[]::new);
    }
}
