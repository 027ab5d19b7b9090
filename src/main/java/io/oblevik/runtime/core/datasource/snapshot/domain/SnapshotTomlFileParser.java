package io.oblevik.runtime.core.datasource.snapshot.domain;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * TOML backend of the snapshot files: keys are the Java field names of the beans.
 */
public class SnapshotTomlFileParser {

    /**
     * @throws IllegalStateException when the file is not valid TOML
     */
    public <T> T read(Path file, Class<T> type) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Toml().read(reader).to(type);
        }
    }

    public void write(Path file, Object model, int indent) throws IOException {
        TomlWriter writer = new TomlWriter.Builder().indentValuesBy(indent).indentTablesBy(indent).build();
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(model, out);
        }
    }
}
