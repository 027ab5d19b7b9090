/*
 * Jackson-backed service that both writes a RootConfigModel as JSON into a snapshot directory and
 * reads one back from a path. Both methods log I/O failures instead of throwing. They signal
 * failure with a null path or a null model, and callers must check for it.
 */
package io.oblevik.core.snapshot.job.exp.configuration;

import io.oblevik.core.snapshot.job.imp.configuration.ConfigFileReader;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
@Service
class JsonConfigFileReaderWriter implements ConfigFileWriter, ConfigFileReader {

    private final ObjectMapper mapper = JsonMapper.builder()
        .findAndAddModules()
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .build();

    @Override
    public Path writeConfig(RootConfigModel config, Path snapshotDirectory) {
        Path pathToConfig = null;
        try {
            // createFile fails if the file already exists, so a snapshot directory can hold only
            // one written config. On that failure pathToConfig stays null and null is returned.
            pathToConfig = Files.createFile(
                snapshotDirectory.resolve(SnapshotPath.COMMON_CONFIG.getPath()));
            log.debug("Start writing content {} to file {}", config, pathToConfig);
            mapper.writeValue(pathToConfig.toFile(), config);
            log.debug("Finished writing content {} to file {}", config, pathToConfig);
        } catch (IOException e) {
            log.error(String.format("Error during file create for: %s", pathToConfig), e);
        }
        return pathToConfig;
    }

    @Override
    public RootConfigModel readConfigFile(Path pathToConfig) {
        // Failing to open the file is logged, and the method falls through to return null.
        try (InputStream inputStream = Files.newInputStream(pathToConfig)) {
            return mapper.readValue(inputStream, RootConfigModel.class);
        } catch (IOException e) {
            log.error(String.format("Error during file reading for: %s", pathToConfig), e);
        }
        return null;
    }

}
