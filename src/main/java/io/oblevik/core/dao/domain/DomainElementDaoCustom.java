/*
 * Query methods that have no derived or @Query form. Because DomainElementDao extends this
 * interface, Spring Data routes these calls to a separate implementation class. Parent and session
 * ids are boxed, so callers can pass null. Region versions arrive either as collections or as a
 * map from strings to integers.
 */
package io.oblevik.core.dao.domain;

import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface DomainElementDaoCustom {
    List<DomainElementBasicDto> findChildrenOf(int parentId, Integer sessionId, Collection<RegionVersion> regionVersions);

    /**
     * CrudRepository has no flush, so this declaration is what gives DomainElementDao a flush
     * method.
     */
    void flush();

    long howManyClones(int collectionId, Integer parentId, String newCode, Integer sessionId, String profileCode);

    List<DomainElement> findAllByCodeAndRegion(String code, Region region, Integer collectionId, String profileCode, Integer workSessionId);

    List<DomainElement> findAllInProfile(String profileCode, Integer workSessionId, Collection<RegionVersion> regionVersions);

    boolean countElementsInCollections(int collectionId, String profileCode, Integer sessionId);

    List<DomainElement> findChildrenEntityOf(String profile, Integer parentId, Integer sessionId, Collection<RegionVersion> regionVersions);

    long countBy(int regionVersionId, int sessionId);

    List<Integer> findDomainElementIdsForRegionVersionAndSession(Integer id, Integer workSessionId);

    /**
     * The overload with parentId also filters by that parent id; the two differ only by that
     * argument.
     */
    List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer id, Map<String, Integer> versions, int workSessionId);

    List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer id, Integer parentId, Map<String, Integer> versions, int workSessionId);
}
