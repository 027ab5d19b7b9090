/*
 * Escapes chosen substrings in each cell of a string array by replacing them with markers of the
 * form "<#x#>", and reverses that replacement on decode. The constructor turns the strings to
 * escape and an optional short-name map into a fixed list of plain-to-marker pairs. Encoding and
 * decoding both run every cell through that list, differing only in the direction of each replace;
 * with the defaults, ';' becomes "<#s#>".
 */
package io.oblevik.core.snapshot.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MatrixEntryUtil {

    private static final Set<String> DEFAULT_STRINGS_TO_ESCAPE = createDefaultStringsToEscape();
    private static final Map<String, String> DEFAULT_SPECIAL_CHARACTERS_MAPPING = createSpecialCharactersMapping();

    private static final String ENCODED_VALUE_PREFIX = "<#";
    private static final String ENCODED_VALUE_SUFFIX = "#>";

    /**
     * Pairs of plain string and marker, built once per instance. Stream.toList makes the list
     * unmodifiable, and its order follows the map's iteration order.
     */
    private final List<Mapping> mappings;

    private MatrixEntryUtil(Set<String> stringsToEscape, Map<String, String> specialCharactersMapping) {
        mappings = createDefaultEscapeMapping(stringsToEscape, specialCharactersMapping).entrySet()
                .stream()
                .map(entry -> new Mapping(entry.getKey(), entry.getValue()))
                .toList();
    }

    // Map of strings to escape mapped to the new character
    private Map<String, String> createDefaultEscapeMapping(Set<String> decodedStrings,
            Map<String, String> specialCharactersMapping) {
        // Each key maps to its marker. The keys come from a Set, so toMap never meets a duplicate
        // key.
        return decodedStrings.stream().collect(Collectors.toMap(Function.identity(), createEncodingFunction(specialCharactersMapping)));
    }

    public static MatrixEntryUtil createWithDefaultStringsToEscape() {
        return new MatrixEntryUtil(DEFAULT_STRINGS_TO_ESCAPE, DEFAULT_SPECIAL_CHARACTERS_MAPPING);
    }

    /**
     * With no short-name map, each string is wrapped as it is and a string missing from a map
     * falls back to itself, so "|" becomes "<#|#>".
     */
    public static MatrixEntryUtil createWithCustomStringsToEscape(Set<String> stringsToEscape) {
        return new MatrixEntryUtil(stringsToEscape, Collections.emptyMap());
    }

    public static MatrixEntryUtil createWithCustomStringsToEscapeAndCustomMapping(Set<String> decodedStrings, Map<String, String> specialCharactersMapping) {
        return new MatrixEntryUtil(decodedStrings, specialCharactersMapping);
    }

    // Encoded value is in form "<#value#>"
    private Function<String, String> createEncodingFunction(Map<String, String> specialCharactersMapping) {
        return val -> ENCODED_VALUE_PREFIX + specialCharactersMapping.getOrDefault(val, val) + ENCODED_VALUE_SUFFIX;
    }

    public String[] encodeEntry(String[] entry) {
        String[] encodedEntry = new String[entry.length];
        for (int i = 0; i < entry.length; i++) {
            String value = encode(entry[i]);
            encodedEntry[i] = value;
        }
        return encodedEntry;
    }

    private String encode(String entryValue) {
        // String::replace receives the plain string as its target and the marker as its
        // replacement, so every occurrence of the plain string is swapped for its marker.
        return transform(entryValue, String::replace);
    }

    public String[] decodeEntry(String[] encodedEntry) {
        String[] decodedEntry = new String[encodedEntry.length];
        for (int i = 0; i < encodedEntry.length; i++) {
            decodedEntry[i] = decode(encodedEntry[i]);
        }
        return decodedEntry;
    }

    private String decode(String entryValue) {
        // Here the two arguments are used the other way round, replacing each marker with its
        // plain string, so "a<#s#>b" turns back into "a;b".
        return transform(entryValue, (val, encoded, decoded) -> val.replace(decoded, encoded));
    }

    private String transform(String entryValue, Transformable action) {
        // Null and empty cells are returned unchanged, so null cells pass through both directions.
        if (StringUtils.isEmpty(entryValue)) {
            return entryValue;
        }
        String transformedValue = entryValue;
        // With the default set, no marker contains a newline, carriage return or semicolon, so the
        // order of the replacements does not change the result.
        for (Mapping entry : mappings) {
            transformedValue = action.transform(transformedValue, entry.decoded, entry.encoded);
        }
        return transformedValue;
    }

    @FunctionalInterface
    private interface Transformable {
        String transform(String value, String encoded, String decoded);
    }

    private static Set<String> createDefaultStringsToEscape() {
        return new HashSet<>(Arrays.asList(
                "\n",
                "\r",
                ";"));
    }

    private static Map<String, String> createSpecialCharactersMapping() {
        Map<String, String> mapping = new HashMap<>();
        mapping.put("\n", "n");
        mapping.put("\r", "r");
        mapping.put(";", "s");
        return mapping;
    }

    record Mapping(String decoded, String encoded) {
    }
}
