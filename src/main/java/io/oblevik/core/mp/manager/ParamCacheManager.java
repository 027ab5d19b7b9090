/*
 * Keeps an in-memory cache of parameters under three indexes: by numeric id, by a string key built
 * from code, region version number and session id, and by code in a ParameterGroup. Each put
 * writes all three and marks the parameter for update in its Session, taken from
 * SessionCacheManager; remove undoes the same steps. Prepared forms live in a separate
 * PreparedParamCache keyed by the same string key and by id, which stays a do-nothing NopCache
 * until initialize supplies one.
 */
package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ParamCacheManager implements ParameterizationCacheManager<ParameterGroup> {

    private static final int INITIAL_CAPACITY = 128;

    private final Map<Integer, ParameterDto> pidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    /**
     * Keys come from uid as code@version:sid, or code:sid without a region version; a later
     * parameter with the same key replaces the earlier one here while both stay in pidCache.
     */
    private final Map<String, ParameterDto> uidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    /**
     * Groups are created on first lookup by getGroup and dropped only by invalidate, so a code can
     * remain here with an empty group.
     */
    private final Map<String, ParameterGroup> codeCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    @Autowired
    private SessionCacheManager sessionCacheManager;
    @Getter
    private PreparedParamCache indexCache = new NopCache();

    /**
     * Gives a usable SessionCacheManager when built without Spring; as a bean, field injection
     * runs after the constructor and replaces it with the shared instance.
     */
    public ParamCacheManager() {
        sessionCacheManager = new SessionCacheManager();
    }

    public void putAndInvalidateIndex(ParameterDto p) {
        put(p);
        invalidateIndex(uid(p), p.getId());
        log.debug("after putAndInvalidateIndex: {}", getGroup(p.getCode()));
    }

    public void put(ParameterDto p) {
        int pid = p.getId();
        int sid = p.getSessionId();
        final String code = p.getCode();
        final String uid = uid(code, p.getRegionVersion(), sid);
        pidCache.put(pid, p);
        uidCache.put(uid, p);
        getGroup(code).put(p);
        // sid is used as given, even 0; remove touches the session only when sid is above 0.
        getSession(sid).setToUpdate(p);
    }

    public void putAll(Collection<ParameterDto> list) {
        for (ParameterDto p : list) {
            put(p);
        }
    }

    public ParameterDto get(int pid) {
        return pidCache.get(pid);
    }

    public ParameterDto get(String code, String version, int sid) {
        return uidCache.get(uid(code, version, sid));
    }

    public Map<Integer, ParameterDto> getAll() {
        return new HashMap<>(pidCache);
    }

    public List<ParameterDto> getAliases() {
        return pidCache.values().stream().filter(ParameterDto::isSlave).toList();
    }

    public void invalidateIndex(ParameterDto p) {
        invalidateIndex(uid(p), p.getId());
    }

    private void invalidateIndex(String uid, int pid) {
        log.debug("invalidating in-memory index for: {} (#{})", uid, pid);
        indexCache.invalidate(uid);
        indexCache.invalidate(pid);
    }

    /**
     * Invalidates full cache.
     */
    public void invalidate() {
        // Sessions live in SessionCacheManager and are not cleared here, so pending update and
        // delete marks survive a full invalidation.
        indexCache.invalidate();
        pidCache.clear();
        uidCache.clear();
        codeCache.clear();
    }

    /**
     * Removes single param from cache.
     */
    public void remove(int pid) {
        ParameterDto p = get(pid);
        if (p != null) {
            int sid = p.getSessionId();
            String code = p.getCode();
            pidCache.remove(pid);
            final String uid = uid(p);
            // The key entry goes only if it still points at this id, since another parameter with
            // the same code, version and session may have replaced it.
            ParameterDto storedParam = uidCache.get(uid);
            if (storedParam != null && storedParam.getId() == pid) {
                uidCache.remove(uid);
            }
            // getGroup creates an empty group if the code had none, which exists then reports as
            // absent.
            getGroup(code).remove(pid);
            if (sid > 0) {
                getSession(sid).removeParameter(pid);
            }
        }
        // Runs even when the id was not cached, so a prepared entry for it is still evicted.
        indexCache.invalidate(pid);
    }

    public void markParameterToDelete(int pid, int sid) {
        ParameterDto p = get(pid);
        // The parameter must be cached; the delete mark goes to the session given by sid, whatever
        // session the parameter itself belongs to.
        if (p == null) {
            throw new OblevikRuntimeException("Parameter not found in cache manager: " + pid);
        }
        log.debug("marking parameter to delete: {} in session: {}", p, sid);
        getSession(sid).setToDelete(p);
    }

    private void removeFromSession(int pid, int sid) {
        log.debug("removing from session: pid={}, sid={}", pid, sid);
        getSession(sid).removeParameter(pid);
    }

    /**
     * Clears the cached variant of a parameter.
     */
    public void revertUpdate(int pid) {
        // Drops the parameter from all three maps, from its session when sid is above 0, and
        // evicts its prepared entry by id.
        remove(pid);
    }

    /**
     * Removes parameter from session.
     */
    public void revertDelete(int pid, int sid) {
        removeFromSession(pid, sid);
    }

    private String uid(final String code, final String ver, final int sid) {
        if (ver != null) {
            return code + "@" + ver + ':' + sid;
        } else {
            return code + ':' + sid;
        }
    }

    public String uid(final String code, final RegionVersionDto rv, final int sid) {
        String ver = rv != null ? rv.getNumber() : null;
        return uid(code, ver, sid);
    }

    public String uid(ParameterDto p) {
        return uid(p.getCode(), p.getRegionVersion(), p.getSessionId());
    }

    public ParameterGroup getGroup(String code) {
        ParameterGroup group = codeCache.get(code);
        // A plain get serves existing groups; computeIfAbsent then makes at most one group per
        // code even when threads race.
        if (group == null) {
            group = codeCache.computeIfAbsent(code, k -> new ParameterGroup(k));
        }
        return group;
    }

    @Override
    public Session getSession(int sid) {
        return sessionCacheManager.getSession(sid);
    }

    public Set<String> getCodes() {
        return new HashSet<>(codeCache.keySet());
    }

    @Override
    public List<ParameterGroup> getCodeGroups() {
        return new ArrayList<>(codeCache.values());
    }

    public boolean exists(String code) {
        ParameterGroup group = codeCache.get(code);
        return group != null && !group.isEmpty();
    }

    public void initialize(final PreparedParamCache preparedParamCache) {
        // Replaces the current index cache outright; entries of an earlier real cache are not
        // moved over.
        this.indexCache = preparedParamCache;
    }

    /**
     * Default index cache: stores nothing, get returns null, list is empty and size is zero, so
     * every lookup misses until initialize is called.
     */
    private static class NopCache implements PreparedParamCache {

        public void put(String paramName, PreparedParameter pp) {
        }

        public PreparedParameter get(String paramName) {
            return null;
        }

        @Override
        public void invalidate(String paramName) {
        }

        @Override
        public void invalidate(int id) {
        }

        @Override
        public void invalidate() {
        }

        public List<CacheEntry<PreparedParameter>> list() {
            return Collections.emptyList();
        }

        public String findKey(int pid) {
            return "";
        }

        public int size() {
            return 0;
        }
    }
}
