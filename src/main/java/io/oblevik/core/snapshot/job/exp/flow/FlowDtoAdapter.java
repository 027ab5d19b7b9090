/*
 * Wraps a flow FunctionDto for snapshot export. It exposes the DTO, the flow name with its flow
 * prefix removed, and a file path under a given root that ends in '.flow'.
 */
package io.oblevik.core.snapshot.job.exp.flow;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.snapshot.model.DtoAdapter;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.flow.FlowPrefix;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FlowDtoAdapter implements DtoAdapter {

    private final FunctionDto dto;
    private final String flowName;

    public FlowDtoAdapter(FunctionDto dto) {
        this.dto = dto;
        // The prefix is stripped once here, so getName and getPath always use the same name.
        this.flowName = FlowPrefix.withoutPrefix(dto.getName());
    }

    @Override
    public FunctionDto getDto() {
        return dto;
    }

    @Override
    public Path getPath(Path rootPath) {
        Path functionPath = rootPath.resolve(PathUtils.nameToPath(flowName));
        // The suffix is appended to the path's string form rather than resolved as a child, so a
        // resolved 'a/b' becomes 'a/b.flow'.
        return Paths.get(functionPath + ".flow");
    }

    @Override
    public String getName() {
        return flowName;
    }
}
