/*
 * Builds domain trees from the DAO through TreeDomain.load and works out effective region-version
 * ids through EffectiveVersionResolver. MpDomainCache combines getOpenSessionForUser,
 * getEffectiveVersionIds and createTree to build one user's tree. The attribute value provider is
 * passed into every load, so trees built before setAttributeValueProvider is called receive null.
 */
package io.oblevik.runtime.core.domain;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionResolver;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.TreeDomain;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Builds domain trees (profile, optional work session, set of region-version ids) and resolves
 * which versions are effective for a user.
 */
@Slf4j
public class MpDomainCacheProvider {

    @Getter
    private final DomainCacheDao dao;
    private final EffectiveVersionResolver resolver;
    private final UserRegionVersionProvider userRegionVersionProvider;
    @Getter
    @Setter
    private AttributeValueProvider attributeValueProvider;

    public MpDomainCacheProvider(DomainCacheDao dao, EffectiveVersionResolver resolver, UserRegionVersionProvider userRegionVersionProvider) {
        this.dao = dao;
        this.resolver = resolver;
        this.userRegionVersionProvider = userRegionVersionProvider;
    }

    public Optional<OpenSession> getOpenSessionForUser(String profile, String user) {
        if (user == null) {
            return Optional.empty();
        }
        // Only the first id the DAO returns is used when a user has several open sessions.
        List<Integer> ids = dao.findOpenSessionIds(user);
        return ids.isEmpty() ? Optional.empty() : Optional.of(new OpenSession(ids.get(0), user));
    }

    /**
     * A sid of -1 (or 0) means no session: head elements only.
     */
    public TreeDomain createTree(String profile, int sid, Set<Integer> versionIds) {
        log.debug("building domain tree, profile={}, sid={}, versions={}", profile, sid, versionIds);
        return TreeDomain.load(dao, profile, sid, versionIds, attributeValueProvider);
    }

    public Set<Integer> getEffectiveVersionIds(String user, String profile, EffectiveVersionConfiguration configuration) {
        // When there is no user or no UserRegionVersionProvider, no user-selected versions exist,
        // so the resolver can only use the configuration, the thread's setting, the effective date
        // or the active version.
        Set<RegionVersion> userVersions = user != null && userRegionVersionProvider != null
                ? userRegionVersionProvider.get(profile, user) : Collections.emptySet();
        return getEffectiveVersionIds(user, profile, configuration, userVersions);
    }

    public Set<Integer> getEffectiveVersionIds(String user, String profile, EffectiveVersionConfiguration configuration,
            Set<RegionVersion> userVersions) {
        return resolver.resolve(profile, configuration, userVersions);
    }
}
