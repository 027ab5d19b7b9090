/*
 * Contract that turns a snapshot directory into a configuration for each element; it takes the
 * removeNotImported flag and a ConfigOverwritten that may be null, and must return a non-null map.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.imp.ConfigOverwritten;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.Map;

@FunctionalInterface
public interface SnapshotConfigurationProvider {

    @NotNull
    Map<SnapshotElement, ElementConfiguration> buildConfigurationForElementsFrom(@NotNull Path directoryPath, boolean removeNotImported, @Nullable ConfigOverwritten configOverwritten);
}
