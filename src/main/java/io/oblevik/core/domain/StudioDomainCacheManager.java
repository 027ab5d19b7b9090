/*
 * Serves domain object trees and type collections per profile from a shared cache. A tree is built
 * through the cache provider only when the cache holds none for the computed key. Each lookup
 * first builds a TreeKey from the profile, the effective version ids and, for session reads, the
 * user's open session id, so head trees and per-session trees are cached apart. Reads normally ask
 * the controller to revalidate the cache first. The session element path skips that while an
 * interactive or batch tester run is active, and then takes the session id from the thread's bound
 * session instead of the provider.
 */
package io.oblevik.core.domain;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.mp.manager.BoundSession;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.service.test.BatchTesterState;
import io.oblevik.core.mp.service.test.TesterState;
import io.oblevik.runtime.core.domain.DomainCacheManager;
import io.oblevik.runtime.core.domain.MpDomainCacheProvider;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.TreeDomain;

import java.time.temporal.TemporalUnit;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Domain cache oriented functionality with session support.
 */
@Slf4j
public class StudioDomainCacheManager implements DomainCacheManager {

    private final MpDomainCacheProvider cacheProvider;

    private final CoreDomainCacheController controller;

    /**
     * Taken from the controller in the constructor, so revalidation through the controller and
     * reads here act on the same cache.
     */
    private final CoreDomainCache cache;

    public StudioDomainCacheManager(MpDomainCacheProvider cacheProvider, CoreDomainCacheController controller) {
        this.cacheProvider = cacheProvider;
        this.controller = controller;
        this.cache = controller.cache();
    }

    public Set<String> getProfiles() {
        return cache.getProfiles();
    }

    public Set<String> getAllProfiles() {
        return getProfiles();
    }

    public boolean hasRootInCache(String profile) {
        return cache.hasRootInCache(profile);
    }

    public DomainObject getByPath(String profile, String path) {
        return getByPath(profile, path, null);
    }

    public DomainObject getByPath(String profile, String path, EffectiveVersionConfiguration configuration) {
        return getByPath(profile, path, configuration, Collections.emptySet());
    }

    /**
     * The key uses the current login user and the given region versions with no session id, so it
     * always addresses a head tree; when the cached value holds no tree the result is null.
     */
    public DomainObject getByPath(String profile, String path, EffectiveVersionConfiguration configuration, Set<RegionVersion> userVersions) {
        controller.revalidateCache();
        TreeKey key = createKey(profile, configuration, userVersions);
        TreeValue value = cache.get(key, () -> createTree(key));
        return value.tree != null ? value.tree.getObjectsByPath(path) : null;
    }

    public DomainObject getSessionElementByPath(String profileCode, String user, String path) {
        return getSessionElementByPath(profileCode, user, path, null);
    }

    /**
     * Unlike the other readers, this one leaves the cache unrevalidated during tester runs, so a
     * running test reads the trees already cached.
     */
    public DomainObject getSessionElementByPath(String profileCode, String user, String path, EffectiveVersionConfiguration configuration) {
        revalidateCacheIfNeeded();
        int sid = getOpenSessionId(profileCode, user);
        TreeKey key = createKey(profileCode, user, configuration, sid);
        TreeValue value = cache.get(key, () -> createTree(key));
        return value.tree != null ? value.tree.getObjectsByPath(path) : null;
    }

    private void revalidateCacheIfNeeded() {
        if (!isTesterRunning()) {
            controller.revalidateCache();
        }
    }

    /**
     * Returns -1 when no session applies. During a test with a bound session, an inactive bound
     * session gives -1. Otherwise the provider's open session for the user is used, and an empty
     * result gives -1. A tester run with no bound session also falls back to the provider.
     */
    private int getOpenSessionId(String profileCode, String user) {
        if (isTesterRunning() && SessionManager.isBound()) {
            BoundSession boundSession = SessionManager.getBoundSession();
            return boundSession.active() ? boundSession.session().getId() : -1;
        } else {
            Optional<OpenSession> session = cacheProvider.getOpenSessionForUser(profileCode, user);
            return session.map(OpenSession::getId).orElse(-1);
        }
    }

    private boolean isTesterRunning() {
        return TesterState.isRunning() || BatchTesterState.isRunning();
    }

    public boolean wasSomethingChange() {
        return false;
    }

    public void invalidateAllCaches() {
        cache.invalidate();
    }

    public void invalidateTreeVersionCachesAfter(int invalidateValue, TemporalUnit unit) {

    }

    public void invalidateProfile(String profile) {
        cache.invalidateProfile(profile);
    }

    public List<DomainObjectType> getHeadCollection(String profile, String parentTypeCode, String collectionCode) {
        controller.revalidateCache();
        TreeKey key = createKey(profile);
        TreeValue value = cache.get(key, () -> createTree(key));
        // Uses a head key (current user, sid -1); when no tree is cached an empty list is returned
        // instead of null.
        return value.tree != null ? getCollections(parentTypeCode, collectionCode, value.tree) : Collections.emptyList();
    }

    public List<DomainObjectType> getSessionCollection(String profile, String user, String parentTypeCode, String collectionCode) {
        controller.revalidateCache();
        // Always looks up the open session through the provider, even during tester runs, unlike
        // getSessionElementByPath.
        int sid = cacheProvider.getOpenSessionForUser(profile, user).map(OpenSession::getId).orElse(-1);
        TreeKey key = createKey(profile, user, null, sid);
        TreeValue value = cache.get(key, () -> createTree(key));
        return value.tree != null ? getCollections(parentTypeCode, collectionCode, value.tree) : Collections.emptyList();
    }

    @Override
    public boolean isValid(String profile, String user, Set<Integer> userVersions) {
        controller.revalidateCache();
        int sid = cacheProvider.getOpenSessionForUser(profile, user).map(OpenSession::getId).orElse(-1);
        TreeKey key = createKey(profile, user, null, sid);
        TreeValue value = cache.get(key, () -> createTree(key));
        // A key whose cached value holds no tree counts as valid; only a present tree is asked for
        // its own validity.
        return value.tree == null || value.tree.isValid();
    }

    private TreeDomain createTree(TreeKey key) {
        return cacheProvider.createTree(key.profile, key.sid, key.versionIds);
    }

    /**
     * Version ids come from the provider overload that also takes the caller's region versions;
     * the session key builder below uses the overload without them.
     */
    private TreeKey createKey(String profile, EffectiveVersionConfiguration conf, Set<RegionVersion> userVersions) {
        String user = LoginHelper.getCurrentUserName();
        Set<Integer> versionIds = cacheProvider.getEffectiveVersionIds(user, profile, conf, userVersions);
        return new TreeKey(profile, versionIds);
    }

    private TreeKey createKey(String profile, String user, EffectiveVersionConfiguration configuration, int sid) {
        Set<Integer> versionIds = cacheProvider.getEffectiveVersionIds(user, profile, configuration);
        return new TreeKey(profile, sid, versionIds);
    }

    private TreeKey createKey(String profile) {
        return createKey(profile, LoginHelper.getCurrentUserName(), null, -1);
    }

    /**
     * Both codes must be non-blank to ask for one specific type; for example parent "A" with a
     * blank collection code returns all root types of the tree instead.
     */
    private List<DomainObjectType> getCollections(String parentTypeCode, String collectionCode, TreeDomain tree) {
        return StringUtils.isNoneBlank(parentTypeCode, collectionCode)
                ? List.of(tree.getType(parentTypeCode, collectionCode))
                : tree.getRootTypes();
    }
}
