package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Reads and writes one kind of snapshot model as a TOML file.
 */
public class SnapshotModelConverter<T> {

    private final SnapshotTomlFileParser parser;
    private final Class<T> type;

    public SnapshotModelConverter(SnapshotTomlFileParser parser, Class<T> type) {
        this.parser = parser;
        this.type = type;
    }

    /**
     * Creates the missing parent directories and replaces an existing file.
     */
    public void write(Path file, T model) throws IOException {
        write(file, model, 0);
    }

    public void write(Path file, T model, int indent) throws IOException {
        parser.write(file, model, indent);
    }

    public T createModel(Path file) throws IOException {
        return parser.read(file, type);
    }

    public T createModel(Path file, Consumer<T> customizer) throws IOException {
        T model = createModel(file);
        if (model != null) {
            customizer.accept(model);
        }
        return model;
    }
}
