/*
 * Mutable holder for one region-version clone run. It has a fixed source version, a replaceable
 * target version, and three parameter lists (source, temporary, target) that callers fill as the
 * work proceeds. toString dumps all of them for logging.
 */
package io.oblevik.core.mp.facade.task;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.service.helper.ParamInfo;
import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Data transfer object for composite cloning process.
 */
@Getter
@Setter
public final class CloneRegionVersionTask {

    /**
     * Final, so Lombok generates a getter but no setter for it.
     */
    private final RegionVersionDto sourceVersion;
    private RegionVersionDto targetVersion;

    /**
     * The lists start empty rather than null, though their setters can replace them.
     */
    private List<ParameterDto> sourceParameters = new ArrayList<>();
    private List<ParameterDto> targetParameters = new ArrayList<>();
    private List<ParamInfo> temporaryParameters = new ArrayList<>();

    public CloneRegionVersionTask(RegionVersionDto sourceVersion, RegionVersionDto targetVersion) {
        this.sourceVersion = sourceVersion;
        this.targetVersion = targetVersion;
    }

    public void addTargetParameter(ParameterDto parameter) {
        this.targetParameters.add(parameter);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CloneRegionVersionTask[\n");
        sb.append("sourceVersion = ").append(sourceVersion).append("\n");
        sb.append("targetVersion = ").append(targetVersion);
        // Each list is rendered through Printer under its title, in source, temporary, target
        // order.
        sb.append(print("source parameters", sourceParameters));
        sb.append(print("temporary parameters", temporaryParameters));
        sb.append(print("target parameters", targetParameters));
        sb.append("]");
        return sb.toString();
    }

    private String print(String title, List<?> list) {
        return Printer.print(list, title, 20, null);
    }

}
