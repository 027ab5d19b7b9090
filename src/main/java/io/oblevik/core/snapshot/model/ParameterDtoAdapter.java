/*
 * Wraps a parameter with its optional AI model source and matrix reference, and derives where each
 * of its files lives under a root. The directory follows the parameter code's path. The file name
 * is the code's last path element plus a type suffix such as def or mat.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.parameter.MatrixRef;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Getter;

@Builder
public class ParameterDtoAdapter {
    private static final String DEFINITION_FILE_TYPE = "def";
    private static final String MATRIX_FILE_TYPE = "mat";
    private static final String AI_MODEL_SOURCE_DEFINITION_FILE_TYPE = "aidef";
    private static final String AI_MODEL_FILE_TYPE = "ai";

    private final ParameterDto parameterDto;
    @Getter
    private final AiModelSourceDto aiModelSourceDto;
    @Getter
    private final MatrixRef matrixRef;

    public boolean isAiModelSource() {
        return parameterDto.isAiModelSource();
    }

    public ParameterDto getParameter() {
        return parameterDto;
    }

    public Path getDefinitionPath(Path rootPath) {
        return getPath(rootPath, DEFINITION_FILE_TYPE);
    }

    public Path getMatrixPath(Path rootPath) {
        return getPath(rootPath, MATRIX_FILE_TYPE);
    }

    public Path getAiModelSourceDefinitionPath(Path rootPath) {
        return getPath(rootPath, AI_MODEL_SOURCE_DEFINITION_FILE_TYPE);
    }

    public Path getAiModelPath(Path rootPath) {
        return getPath(rootPath, AI_MODEL_FILE_TYPE);
    }

    private Path getPath(Path rootPath, String fileType) {
        return getDirPath(rootPath).resolve(getFileName(fileType));
    }

    /**
     * If nameToPath gives a/b/c, the directory is root/a/b and the definition file is
     * root/a/b/c.def. A one-element path returns the root itself, because resolving it against an
     * empty root and taking the parent would give null.
     */
    private Path getDirPath(Path rootPath) {
        final Path paramPath = toPath();
        if (paramPath.getNameCount() == 1) {
            return rootPath;
        }
        return rootPath.resolve(paramPath).getParent();
    }

    private Path toPath() {
        return PathUtils.nameToPath(parameterDto.getCode());
    }

    private String getFileName(String fileType) {
        return String.format("%s.%s", toPath().getFileName(), fileType);
    }
}
