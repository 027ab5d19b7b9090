/*
 * Contract for importing one element kind as global, region-specific or profile-only, from files
 * keyed by extension, with each import producing a result. Each default overload that lacks
 * allParams passes an empty list. A caller can first ask shouldPostponeImport, can turn an
 * ElementCollision into an error result instead of importing, and can register named value sets
 * through addDictionary.
 */
package io.oblevik.core.snapshot.job.imp.parfun;

import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ParFunElementImporter<T extends ImportResult>{

    T importGlobalElement(@NotNull String code, @NotNull Map<String, Path> filesByExtension, @NotNull String currentProfileCode, @NotNull List<ElementData> allParams);

    T importRegionParamElement(@NotNull String code, @NotNull ParFunRegionInfoModel regionInfo, @NotNull Map<String, Path> filesByExtension,
                               @NotNull String currentProfileCode, @NotNull List<ElementData> allParams);

    /**
     * Unless overridden, the profileCode argument is dropped and the element is imported as a
     * global element for currentProfileCode.
     */
    default T importProfileOnlyElement(@NotNull String code, @NotNull String profileCode, @NotNull Map<String, Path> filesByExtension,
                                       @NotNull String currentProfileCode, @NotNull List<ElementData> allParams) {
        return importGlobalElement(code, filesByExtension, currentProfileCode, allParams);
    }

    default T importGlobalElement(@NotNull String code, @NotNull Map<String, Path> filesByExtension, @NotNull String currentProfileCode) {
        return importGlobalElement(code, filesByExtension, currentProfileCode, List.of());
    }

    default T importRegionParamElement(@NotNull String code, @NotNull ParFunRegionInfoModel regionInfo,
                                       @NotNull Map<String, Path> filesByExtension, @NotNull String currentProfileCode) {
        return importRegionParamElement(code, regionInfo, filesByExtension, currentProfileCode, List.of());
    }
    T createCollisionErrorResult(@NotNull ElementCollision collision);

    /**
     * Passes a null region, so the three-argument form must accept a null regionInfo for global
     * elements.
     */
    default boolean shouldPostponeImport(@NotNull String code, @NotNull Map<String, Path> filesByExtension) {
        return shouldPostponeImport(code, null, filesByExtension);
    }

    boolean shouldPostponeImport(@NotNull String code, ParFunRegionInfoModel regionInfo, @NotNull Map<String, Path> filesByExtension);

    void addDictionary(String name, Set<String> value);
}
