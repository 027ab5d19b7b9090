/*
 * Contract for persisting a root export configuration into a snapshot directory.
 */
package io.oblevik.core.snapshot.job.exp.configuration;

import java.nio.file.Path;

@FunctionalInterface
public interface ConfigFileWriter {

    Path writeConfig(
        RootConfigModel config, Path snapshotDirectory);
}
