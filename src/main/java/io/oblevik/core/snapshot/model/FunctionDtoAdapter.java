/*
 * Wraps a FunctionDto and derives its file path under a given root from the function name plus the
 * implementation's extension.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.service.function.FunctionImplementationFilesUtil;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FunctionDtoAdapter implements DtoAdapter {
    @Getter
    private final FunctionDto dto;

    @Override
    public Path getPath(Path rootPath) {
        // The name becomes a relative path via PathUtils.nameToPath; the extension is appended to
        // the path's text with no separator added here.
        Path functionPath = rootPath.resolve(PathUtils.nameToPath(dto.getName()));
        return Paths.get(functionPath + FunctionImplementationFilesUtil.getExtensionOf(dto));
    }

    @Override
    public String getName() {
        return dto.getName();
    }
}
