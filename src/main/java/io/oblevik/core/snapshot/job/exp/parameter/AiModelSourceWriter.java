/*
 * Writes the model content of an AI model source to a file at the given path, creating that file
 * first. A null source writes nothing and creates no file.
 */
package io.oblevik.core.snapshot.job.exp.parameter;

import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AiModelSourceWriter {

    public void write(Path matrixPath, AiModelSourceDto aiModelSource) throws IOException {
        if (Objects.isNull(aiModelSource)) return;

        try (OutputStream outputStream =
                Files.newOutputStream(PathUtils.createFile(matrixPath))
             ) {
            // Whatever model() returns goes to the stream as is, with no header, encoding step or
            // framing added.
            outputStream.write(aiModelSource.model());
        }
    }
}
