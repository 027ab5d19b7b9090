/*
 * Collects parameter definition file locations as slash-separated strings starting at the first
 * '@', in a set so duplicates collapse.
 */
package io.oblevik.core.snapshot.model;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public final class ParamOrFuncPrioritiesModel {
    private final Set<String> priorities = new HashSet<>();

    public void add(ParameterDtoAdapter param, Path globalPath) {
        Path path = param.getDefinitionPath(globalPath);
        priorities.add(toZipPath(path));
    }

    private String toZipPath(Path path) {
        var fullPath = path.toString();
        var zipPath = fullPath.substring(fullPath.indexOf("@"));
        return zipPath.replaceAll("\\\\", "/");
    }

    /**
     * Adds to the existing entries rather than replacing them.
     */
    public void setPriorities(Set<String> paths) {
        this.priorities.addAll(paths);
    }
}
