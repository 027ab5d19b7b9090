/*
 * Holds one ElementConfiguration per SnapshotElement, together with a working directory path that
 * is fixed when the object is constructed. Callers register configurations through the chainable
 * addConfiguration, then look one up per element or iterate the registered elements. The working
 * directory sits under a shared temporary export root and is named from the current time in
 * milliseconds.
 */
package io.oblevik.core.snapshot.configuration.exp;

import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.TmpDirResolver;

import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SnapshotConfiguration {

    public static final Path SNAPSHOT_EXPORT_TMP_PATH =
            TmpDirResolver.TMP_DIR.resolve("snapshot").resolve("export");

    /**
     * Each call resolves a new child of the export root named by epoch milliseconds. Two calls
     * within the same millisecond therefore return the same path.
     */
    public static Path createWorkingDirectoryPath() {
        return SNAPSHOT_EXPORT_TMP_PATH.resolve(String.valueOf(System.currentTimeMillis()));
    }

    private final Map<SnapshotElement, ElementConfiguration> elementToConfigurationMapping;

    @Getter
    private final Path workingDirectoryPath;

    public SnapshotConfiguration() {
        // EnumMap keeps its keys in enum declaration order, so getElements and toString follow
        // that order. It also rejects null keys, so adding a null element throws
        // NullPointerException.
        elementToConfigurationMapping = new EnumMap<>(SnapshotElement.class);
        workingDirectoryPath = createWorkingDirectoryPath();
    }

    public SnapshotConfiguration addConfiguration(SnapshotElement element, ElementConfiguration configuration) {
        log.debug("adding to configuration element {} with configuration:{}", element, configuration);
        // putIfAbsent makes the first configuration registered for an element win. A later call
        // for the same element is logged but otherwise ignored.
        elementToConfigurationMapping.putIfAbsent(element, configuration);
        return this;
    }

    public ElementConfiguration getConfiguration(SnapshotElement element) {
        return elementToConfigurationMapping.get(element);
    }

    public Collection<SnapshotElement> getElements(){
        // This is a live view of the map's keys, not a copy, so it reflects elements added
        // afterwards.
        return elementToConfigurationMapping.keySet();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SnapshotConfiguration{");
        for (Map.Entry<SnapshotElement, ElementConfiguration> entry : elementToConfigurationMapping.entrySet()) {
            // Each entry ends with a line separator, so every element prints on its own line
            // inside the braces.
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(System.lineSeparator());
        }
        sb.append("}");
        return sb.toString();
    }

}
