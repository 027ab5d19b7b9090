package io.oblevik.core.mp.service.util;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.springframework.stereotype.Component;

import tools.jackson.core.PrettyPrinter;
import tools.jackson.core.type.TypeReference;
import tools.jackson.core.util.DefaultPrettyPrinter;
import tools.jackson.core.util.Separators;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * A utility for json object conversion configured preferred writer and serialization features.
 *
 */
@Component
public class ObjectReaderWriter {
    /**
     * Puts a space on both sides of the colon between a field name and its value, as in "a" : 1.
     */
    private static final PrettyPrinter JACKSON2_PRETTY_PRINTER = new DefaultPrettyPrinter(
            Separators.createDefaultInstance().withObjectNameValueSpacing(Separators.Spacing.BOTH));

    /**
     * Write an object into json stream, an object can be object of any class or an array of objects
     *
     * @param objToWrite Object for writing into json
     * @param out some Writer for write json
     */
    public void write(Object objToWrite, Writer out) {
        try {
            // A new mapper is built on every call. Disabling both sorting features keeps
            // properties in the order Jackson finds them instead of sorting them by name or moving
            // creator properties first.
            JsonMapper objectMapper = JsonMapper.builder()
                                                .enable(SerializationFeature.INDENT_OUTPUT)
                                                .defaultPrettyPrinter(JACKSON2_PRETTY_PRINTER)
                                                .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
                                                .disable(MapperFeature.SORT_CREATOR_PROPERTIES_FIRST)
                                                .build();
            objectMapper.writeValue(out, objToWrite);
        } catch (Exception e) {
            // Any failure, including an I/O error on out, is rethrown unchecked with the cause
            // kept.
            throw new RuntimeException("Error writing to json", e);
        }
    }

    /**
     * Read an object from json stream, an object can be part of graph of objects
     *
     * @param type class type
     * @param source some Reader to take json from
     * @param <T> object of class <T>
     */
    public <T> T read(Class<T> type, Reader source) {
        // findAndAddModules registers the modules found on the classpath, so types they cover can
        // be read. Writing and readMap do not register them.
        try {
            //noinspection deprecation
            JsonMapper objectMapper = JsonMapper.builder()
                                                .findAndAddModules()
                                                .build();

            return objectMapper.readValue(source, type);
        } catch (Exception e) {
            throw new RuntimeException("Error reading " + type + " from json", e);
        }
    }

    /**
     * Read Map from json stream as is.
     *
     * @param source some Reader to take json from
     * @param <K> Map key class
     * @param <V> Map value class
     */
    public <K, V> Map<K, V> readMap(Reader source) {
        try {
            // The anonymous subclass keeps the generic Map type, but K and V are type variables.
            // Keys and values come back as Jackson's plain JSON types, and the caller's K and V
            // only affect the cast.
            TypeReference<Map<K, V>> typeRef = new TypeReference<Map<K, V>>() {};
            JsonMapper objectMapper = JsonMapper.builder().build();

            return objectMapper.readValue(source, typeRef);
        } catch (Exception e) {
            throw new RuntimeException("Error reading Map from json", e);
        }
    }

    /**
     * Write an object into string, an object can be object of any class or an array of objects
     *
     * @param objToWrite Object for writing into json
     */
    public String write(Object objToWrite) {
        StringWriter writer = new StringWriter();
        write(objToWrite, writer);
        return writer.toString();
    }

    /**
     * Read an object from string, an object can be part of graph of objects
     *
     * @param type class type
     * @param content json string
     * @param <T> object of class <T>
     */
    public <T> T read(Class<T> type, String content) {
        // A null content makes StringReader throw NullPointerException before the try block, so
        // that error is not wrapped.
        return read(type, new StringReader(content));
    }

    /**
     * Read Map from string as is.
     *
     * @param source json string
     * @param <K> Map key class
     * @param <V> Map value class
     */
    public <K, V> Map<K, V> readMap(String source) {
        // A null source fails in StringReader with an unwrapped NullPointerException, as in read.
        return readMap(new StringReader(source));
    }

}
