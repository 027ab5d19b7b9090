/*
 * Looks up domain objects by trimmed profile code and normalized path. With a DomainCacheManager
 * it asks for the session tree of the current user, or the head tree when no user is known.
 * Without a manager it builds a new tree from the provider on each call. getDomainWithAllVersions
 * keeps its own trees, one per profile, and drops them when the DAO's latest update time changes
 * or when invalidate is called.
 */
package io.oblevik.runtime.core.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.TreeDomain;

import lombok.Getter;
import lombok.Setter;

/**
 * The engine's domain cache: looks domain objects up by profile and path. It is user-related when a
 * session user is known (the tree of that user's open session), otherwise head-related.
 */
public class MpDomainCache {

    @Setter
    protected DomainCacheManager domainCacheManager;
    @Setter
    protected SessionProvider sessionProvider;
    @Getter
    @Setter
    protected MpDomainCacheProvider provider;

    private final Map<String, TreeDomain> allVersionTrees = new ConcurrentHashMap<>();
    private volatile long allVersionStamp = -1;

    public DomainObject getDomain(String profileCode, String objectPath) {
        String profile = normalizeCode(profileCode);
        String path = normalizePath(objectPath);
        if (domainCacheManager == null) {
            if (provider == null) {
                return null;
            }
            String user = currentUser();
            // A user with no open session gets sid -1, which the provider treats as head elements
            // only.
            int sid = provider.getOpenSessionForUser(profile, user).map(s -> s.getId()).orElse(-1);
            // Nothing is cached here: each call builds a whole tree for the user's effective
            // versions.
            return provider.createTree(profile, sid, provider.getEffectiveVersionIds(user, profile, null)).getObjectsByPath(path);
        }
        return isUserRelated()
                ? domainCacheManager.getSessionElementByPath(profile, currentUser(), path)
                : domainCacheManager.getByPath(profile, path);
    }

    /**
     * Looks the path up in the head tree that holds the elements of every region version.
     */
    public DomainObject getDomainWithAllVersions(String profileCode, String objectPath) {
        if (provider == null) {
            return null;
        }
        // The latest update time serves as a cache key: when it differs from the stored stamp, all
        // cached all-version trees are discarded before the lookup.
        long stamp = provider.getDao().getMaxLastUpdate().getTime();
        if (stamp != allVersionStamp) {
            allVersionTrees.clear();
            allVersionStamp = stamp;
        }
        String profile = normalizeCode(profileCode);
        // Built at most once per profile until the stamp changes, with sid -1 and null version
        // ids.
        TreeDomain tree = allVersionTrees.computeIfAbsent(profile, p -> provider.createTree(p, -1, null));
        return tree.getObjectsByPath(normalizePath(objectPath));
    }

    public void invalidate() {
        allVersionTrees.clear();
        if (domainCacheManager != null) {
            domainCacheManager.invalidateAllCaches();
        }
    }

    protected String normalizeCode(String code) {
        return code != null ? code.trim() : null;
    }

    /**
     * Trims, starts the path with "/" and drops a trailing "/" (the root stays "/").
     */
    protected String normalizePath(String path) {
        if (path == null) {
            return "/";
        }
        // Example: " a//b/ " becomes "a/b/", then "/a/b/", then "/a/b"; an empty string ends as
        // "/".
        String p = path.trim().replaceAll("/{2,}", "/");
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Any non-null name from the SessionProvider makes lookups user-related; when no provider is
     * set, lookups are always head-related.
     */
    protected boolean isUserRelated() {
        return currentUser() != null;
    }

    protected boolean isHeadRelated() {
        return !isUserRelated();
    }

    private String currentUser() {
        return sessionProvider != null ? sessionProvider.getUsername() : null;
    }
}
