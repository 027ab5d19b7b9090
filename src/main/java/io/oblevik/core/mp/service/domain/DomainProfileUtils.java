/*
 * Removes one profile code from every object type handled here that refers to it, as the step
 * before the profile itself is deleted. Regions, domain types (archived ones included) and domain
 * elements are loaded first, cleared by a bulk DAO update, then refreshed so the loaded instances
 * match the database. Parameters and functions are cleared by JPQL bulk updates only. The method
 * ends by flushing and clearing the EntityManager, so callers must re-read any entity they hold
 * afterwards.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.dao.region.RegionDao;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.region.Region;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@AllArgsConstructor
public class DomainProfileUtils {

    private final RegionDao regionDao;
    private final DomainTypeDao domainTypeDao;
    private final DomainElementDao domainElementDao;

    @PersistenceContext
    private EntityManager em;

    @Transactional
    public void clearProfileInAllRelatedObjects(String profileCode) {
        clearRegions(profileCode);
        clearDomainTypes(profileCode);
        clearDomainElements(profileCode);
        clearParameters(profileCode);
        clearFunctions(profileCode);
        // flush pending changes and detach all entities so later work starts from a fresh persistence context
        em.flush();
        em.clear();
    }

    private void clearDomainElements(String profileCode) {
        List<DomainElement> elements = domainElementDao.findAllByProfileCode(profileCode);
        domainElementDao.clearProfileCode(profileCode);
        // Bulk updates bypass the persistence context, so each entity loaded before the update is
        // reloaded to drop its stale profile code.
        elements.forEach(it -> em.refresh(it));
    }

    private void clearDomainTypes(String profileCode) {
        List<DomainType> types = domainTypeDao.findAllEntityByProfileIncludingArchive(profileCode);
        domainTypeDao.clearProfileCode(profileCode);
        types.forEach(it -> em.refresh(it));
    }

    private void clearParameters(String profileCode) {
        // Parameters and functions are not loaded beforehand, so there is nothing to refresh; the
        // clear at the end detaches any stale managed copies.
        em.createQuery("update Parameter p set p.profile = null where p.profile.code = :code")
                .setParameter("code", profileCode)
                .executeUpdate();
    }

    private void clearFunctions(String profileCode) {
        em.createQuery("update Function f set f.profile = null where f.profile.code = :code")
                .setParameter("code", profileCode)
                .executeUpdate();
    }

    private void clearRegions(String profileCode) {
        List<Region> allRegions = regionDao.findAllRegions(profileCode);
        regionDao.clearProfileCode(profileCode);
        allRegions.forEach(it -> em.refresh(it));
    }
}
