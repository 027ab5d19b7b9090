/*
 * Declares region version operations. These cover reloading the version cache and loading versions
 * by id. They also cover creating a version from a template under a new number with an archive
 * flag, attaching elements of one type to several versions with progress reporting, listing a
 * region's versions without disabled ones, and checking whether editing is disabled for a work
 * session.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionEditionValidationResult;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.service.util.ProcessProgressListener;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public interface RegionVersionService {

  void reloadVersionCache();

  List<RegionVersionDto> findRegionVersions(@NotNull List<Integer> ids);

  RegionVersionDto createRegionVersion(@NotNull RegionVersionDto template,
                                       @NotNull String number,
                                       boolean archive);

  void attachElementsToVersions(@NotNull MpElementType elementType,
                                @NotNull List<Integer> elementIds,
                                @NotNull List<Integer> versionIdsToAssign,
                                ProcessProgressListener listener,
                                String currentProfileCode);

  List<RegionVersionDto> getRegionVersionWithoutDisabled(@NotNull Integer regionId);

  RegionVersionEditionValidationResult isRegionVersionEditionDisabled(int workSessionId);
}
