/*
 * Reads and writes JSON files through one shared Jackson mapper, which registers any modules found
 * on the classpath when the class loads. readFile turns an empty file into an empty Optional, and
 * writeToFile skips null values.
 */
package io.oblevik.core.snapshot.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public final class JsonFileUtil {
    /**
     * Throws so the helper cannot be instantiated, even reflectively.
     */
    private JsonFileUtil() {
        throw new UnsupportedOperationException();
    }

    private static final ObjectMapper mapper = (ObjectMapper) JsonMapper.builder()
            .findAndAddModules()
            .build();

    public static <T> Optional<T> readFile(Class<T> clazz, Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);

        return bytes.length == 0
                ? Optional.empty()
                : Optional.of(mapper.readValue(bytes, clazz));
    }

    public static <T> void writeToFile(T config, Path configPath) throws IOException {
        if (config != null) {
            mapper.writeValue(configPath.toFile(), config);
        }
    }
}
