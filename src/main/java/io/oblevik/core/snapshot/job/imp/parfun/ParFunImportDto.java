/*
 * A package-private value that carries one element's code, its optional region info and its files
 * keyed by extension. Equality covers all three fields, while the getters are visible only inside
 * the package.
 */
package io.oblevik.core.snapshot.job.imp.parfun;

import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;

import java.nio.file.Path;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter(AccessLevel.PACKAGE)
@EqualsAndHashCode
final class ParFunImportDto {
    private final String code;
    private final ParFunRegionInfoModel regionInfo;
    private final Map<String, Path> sameBaseNameByExtension;

    /**
     * The two-argument form leaves regionInfo null, for elements that have no region.
     */
    ParFunImportDto(String code, Map<String, Path> sameBaseNameByExtension) {
        this(code, null, sameBaseNameByExtension);
    }

    ParFunImportDto(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> sameBaseNameByExtension) {
        this.code = code;
        this.regionInfo = regionInfo;
        this.sameBaseNameByExtension = sameBaseNameByExtension;
    }

    /**
     * Shows only the code and the region; the file map is left out of the text.
     */
    @Override
    public String toString() {
        return "code=" + code + ", reg=" + regionInfo;
    }
}
