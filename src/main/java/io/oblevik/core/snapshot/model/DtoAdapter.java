/*
 * Gives access to a function DTO, its name and its file location under a root.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.mp.api.dto.function.FunctionDto;

import java.nio.file.Path;

public interface DtoAdapter {
    FunctionDto getDto();
    Path getPath(Path rootPath);
    String getName();
}
