/*
 * Collects the set of region version ids that the logged-in user has switched to, for one profile
 * code. The DAO lookup is keyed by the current user name from LoginHelper. Each returned row adds
 * its switched version, and duplicate versions collapse into one set entry.
 */
package io.oblevik.core.mp.service.region.version.user;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.dao.region.RegionDao;
import io.oblevik.core.mp.api.dto.region.RegionVersionCacheDto;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class UserRegionVersionProvider {

    private final RegionDao regionDAO;

    public Set<Integer> getUserRegionVersionsIdForCurrentUser(String profileCode) {
        final List<RegionVersionCacheDto> allRegionVersionsId = regionDAO.findAllRegionVersionsId(LoginHelper.getCurrentUserName(), profileCode);
        return getActiveVersionsId(allRegionVersionsId);
    }

    /**
     * An empty DAO result gives an empty set. The set's order says nothing about the order of the
     * rows.
     */
    private Set<Integer> getActiveVersionsId(List<RegionVersionCacheDto> allRegionVersionsId) {
        return allRegionVersionsId.stream()
                .map(RegionVersionCacheDto::getSwitchedVersion)
                .collect(Collectors.toSet());
    }
}
