/*
 * Tells whether two region version ids belong to the same region, looking up both region ids in
 * one read-only transaction.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.dao.region.RegionVersionDao;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class RegionVersionComparator {

  private final RegionVersionDao regionVerDAO;

  @Transactional(readOnly = true)
  public boolean isTheSameRegion(Integer regionVer1, Integer regionVer2) {
    final Integer regionId1 = regionVerDAO.findRegionId(regionVer1);
    final Integer regionId2 = regionVerDAO.findRegionId(regionVer2);
    // If either version has no region id, the answer is false rather than an exception.
    if (regionId1 == null || regionId2 == null) {
      return false;
    }
    // Uses equals rather than == because Integer identity holds only for cached small values, such
    // as -128 to 127.
    return regionId1.equals(regionId2);
  }
}
