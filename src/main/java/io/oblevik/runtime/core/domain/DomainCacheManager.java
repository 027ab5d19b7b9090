package io.oblevik.runtime.core.domain;

import java.util.Set;

import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;

/**
 * Manages the domain trees behind {@link MpDomainCache}: head trees per profile and version set,
 * and session trees per user.
 */
public interface DomainCacheManager {

    /**
     * Whether the user's tree of the profile is still valid.
     */
    boolean isValid(String profile, String user, Set<Integer> userVersions);

    Set<String> getProfiles();

    DomainObject getByPath(String profile, String path);

    DomainObject getByPath(String profile, String path, EffectiveVersionConfiguration configuration);

    DomainObject getSessionElementByPath(String profile, String user, String path);

    void invalidateAllCaches();

    void invalidateProfile(String profile);
}
