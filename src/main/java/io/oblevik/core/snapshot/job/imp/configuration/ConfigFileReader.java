package io.oblevik.core.snapshot.job.imp.configuration;

import io.oblevik.core.snapshot.job.exp.configuration.RootConfigModel;

import java.nio.file.Path;

/**
 * Reads the configuration file stored at the root of a snapshot.
 */
public interface ConfigFileReader {

    /**
     * @return the configuration, or null when the file cannot be read
     */
    RootConfigModel readConfigFile(Path pathToConfig);
}
