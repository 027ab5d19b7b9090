/*
 * Turns the comma-separated "values" setting into suggestion strings by reading it as one CSV
 * record with OpenCSV, e.g. "a,b,c" gives [a, b, c]. Only the first line is read, and quoted items
 * follow the parser's quoting rules; profileCode is not used. Read and validation errors are
 * logged and rethrown as an unchecked exception.
 */
package io.oblevik.core.mp.context.form;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component("enumSuggestedValuesProvider")
@Slf4j
public class EnumSuggestedValuesProvider implements SuggestedValuesProvider {
    private static final char LIST_SEPARATOR = ',';
    public static final String KEY_VALUES = "values";

    @Override
    public Collection<String> getSuggestedValues(Map<String, String> settings, String profileCode) {
        // No settings map yields no suggestions rather than an error.
        if (settings == null) {
            return Collections.emptyList();
        }

        try (CSVReader csvReader = getCSVReader(settings)) {
            String[] values = csvReader.readNext();
            // an empty values text yields no record
            return values == null ? Collections.emptyList() : Arrays.asList(values);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // Both catch blocks wrap the cause, so callers see a single unchecked type.
            throw new EnumSuggestedValuesProviderException(e.getMessage(), e);
        } catch (CsvValidationException e) {
            log.error(e.getMessage(), e);
            throw new EnumSuggestedValuesProviderException(e.getMessage(), e);
        }
    }

    private CSVReader getCSVReader(Map<String, String> settings) {
        CSVParser csvParser = new CSVParserBuilder()
            .withSeparator(LIST_SEPARATOR)
            .build();
        String valuesAsText = settings.get(KEY_VALUES);
        return new CSVReaderBuilder(new StringReader(valuesAsText)).withCSVParser(csvParser).build();
    }

}
