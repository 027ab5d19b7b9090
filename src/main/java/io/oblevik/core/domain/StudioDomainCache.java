/*
 * Extends MpDomainCache with user-aware lookups and wraps the inherited lookups in profiler
 * timings. Head lookups combine a normalized profile and path, an optional version and the region
 * versions that the provider returns for the user. The inherited domainCacheManager is cast to
 * StudioDomainCacheManager for these calls, so at runtime it must be that type or a
 * ClassCastException follows. Collection lookups use the current user's session collection when
 * isUserRelated is true and the head collection otherwise.
 */
package io.oblevik.core.domain;

import io.oblevik.common.profiler.ProfilerManager;
import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.domain.MpDomainCache;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StudioDomainCache extends MpDomainCache {

    private final UserRegionVersionProvider userRegionVersionProvider;

    public StudioDomainCache(UserRegionVersionProvider userRegionVersionProvider) {
        this.userRegionVersionProvider = userRegionVersionProvider;
    }

    @Override
    public DomainObject getDomain(String profileCode, String objectPath) {
        // The profiler wraps the inherited lookup and returns its result unchanged, recording it
        // under the domainCache and getDomain labels.
        return ProfilerManager.doProfile("domainCache", "getDomain", () -> 
            super.getDomain(profileCode, objectPath)
        );
    }

    @Override
    public DomainObject getDomainWithAllVersions(String profileCode, String objectPath) {
        return ProfilerManager.doProfile("domainCache", "getDomain.withAllVersions", () -> 
            super.getDomainWithAllVersions(profileCode, objectPath)
        );
    }
    
    public DomainObject getHeadDomain(String profileCode, String userName, String objectPath) {
        // Passing null for the version makes getEffectiveConfiguration return null, so the lookup
        // runs with no effective version configuration.
        return getHeadDomain(profileCode, userName, objectPath, null);
    }

    public DomainObject getHeadDomain(String profileCode, String userName, String objectPath, RegionVersionIdentifier versionIdentifier) {
        return ProfilerManager.doProfile("domainCache", "getHeadDomain", () -> {
            log.debug("enter getHeadDomain, profile={}, user={}, path={}, ver={}",
                    profileCode, userName, objectPath, versionIdentifier);

            // The normalized profile and path key the cache lookup, while the provider call below
            // receives profileCode exactly as passed in.
            String profile = normalizeCode(profileCode);
            String path = normalizePath(objectPath);
            EffectiveVersionConfiguration configuration = getEffectiveConfiguration(versionIdentifier);

            Set<RegionVersion> userVersions = userRegionVersionProvider.get(profileCode, userName);
            return cacheManager().getByPath(profile, path, configuration, userVersions);
        });
    }

    public List<DomainObjectType> getRootCollection(String profileCode) {
        // Null collection and parent codes go through the same head-or-session choice as
        // getCollection.
        return getHeadOrSessionRootCollection(normalizeCode(profileCode), null, null);
    }

    public boolean hasRootInCache(String profileCode) {
        return cacheManager().hasRootInCache(normalizeCode(profileCode));
    }

    public DomainObjectType getCollection(String profileCode, String collectionCode, String parentTypeCode) {
        // The helper takes the collection code before the parent code, and the manager calls
        // inside it receive them in the opposite order.
        List<DomainObjectType> result = getHeadOrSessionRootCollection(normalizeCode(profileCode),
                collectionCode, parentTypeCode);
        // Only the first match is returned; an empty result gives null rather than an exception.
        return result.isEmpty() ? null : result.get(0);
    }

    public void invalidateProfile(String profile) {
        // The profile is passed on as given, without normalizeCode, unlike the lookups above.
        cacheManager().invalidateProfile(profile);
    }

    public boolean isValid(String profileCode, Set<Integer> userVersions) {
        // When isHeadRelated is true the manager is never asked and the result is true; otherwise
        // validity depends on the session user and the given version ids.
        return isHeadRelated() || domainCacheManager.isValid(profileCode, sessionProvider.getUsername(), userVersions);
    }

    private StudioDomainCacheManager cacheManager() {
        return (StudioDomainCacheManager) domainCacheManager;
    }

    private EffectiveVersionConfiguration getEffectiveConfiguration(RegionVersionIdentifier versionIdentifier) {
        // Set.of builds an immutable one-element set, and a null identifier gives a null
        // configuration rather than an empty one.
        return versionIdentifier != null
                ? EffectiveVersionConfiguration.withEffectiveVersions(Set.of(versionIdentifier))
                : null;
    }

    private List<DomainObjectType> getHeadOrSessionRootCollection(String profile, String collectionCode, String parentTypeCode) {
        return isUserRelated()
                ? cacheManager().getSessionCollection(profile, sessionProvider.getUsername(), parentTypeCode, collectionCode)
                : cacheManager().getHeadCollection(profile, parentTypeCode, collectionCode);
    }

}
