package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.helper.UidHelper;
import io.oblevik.runtime.engine.core.prepared.FunctionCache;
import io.oblevik.runtime.function.FunctionInvoker;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.invoker.python.PythonFunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowPrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Function (and flow) counterpart of ParamCacheManager: the cached FunctionDto objects by id and
 * by code group, every change forwarded to the owning work session, plus invalidation of the
 * runtime's prepared-function cache and of the compiled scripts held by the invokers.
 */
@Service
@Slf4j
public class FunctionCacheManager implements ParameterizationCacheManager<FunctionGroup> {

    private static final int INITIAL_CAPACITY = 128;

    private final Map<Integer, FunctionDto> fidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private final Map<String, FunctionGroup> codeCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private final List<FunctionInvoker> invokers = new CopyOnWriteArrayList<>();

    @Autowired
    private SessionCacheManager sessionCacheManager;

    /** Null until initialize: invalidations before the engine is up have nothing to drop. */
    private volatile FunctionCache runtimeCache;
    private volatile PythonFunctionInvoker pythonInvoker;

    public FunctionCacheManager() {
        sessionCacheManager = new SessionCacheManager();
    }

    public void initialize(FunctionCache functionCache, RhinoFunctionInvoker rhinoInvoker,
            GroovyFunctionInvoker groovyInvoker) {
        this.runtimeCache = functionCache;
        addInvoker(rhinoInvoker);
        addInvoker(groovyInvoker);
    }

    public void setPythonFunctionInvoker(PythonFunctionInvoker pythonInvoker) {
        this.pythonInvoker = pythonInvoker;
        addInvoker(pythonInvoker);
    }

    /** Null unless Python support is enabled. */
    public PythonFunctionInvoker getPythonFunctionInvoker() {
        return pythonInvoker;
    }

    private void addInvoker(FunctionInvoker invoker) {
        if (invoker != null && !invokers.contains(invoker)) {
            invokers.add(invoker);
        }
    }

    /**
     * Always marks the function for update in its session, even when the session id is 0.
     */
    public void put(FunctionDto f) {
        fidCache.put(f.getId(), f);
        getGroup(f.getCode()).put(f);
        getSession(f.getSessionId()).setToUpdate(f);
    }

    public void putAll(List<FunctionDto> all) {
        for (FunctionDto f : all) {
            put(f);
        }
    }

    public FunctionDto get(int fid) {
        return fidCache.get(fid);
    }

    /**
     * Returns a copy; changes to the map don't reach the cache.
     */
    public Map<Integer, FunctionDto> getAll() {
        return new HashMap<>(fidCache);
    }

    public Set<String> getCodes() {
        return new HashSet<>(codeCache.keySet());
    }

    /**
     * Looking up an unknown code registers an empty group, like ParamCacheManager.getGroup.
     */
    public FunctionGroup getGroup(String code) {
        return codeCache.computeIfAbsent(code, FunctionGroup::new);
    }

    /**
     * Unlike getGroup, this never creates a group; an empty group counts as absent.
     */
    public boolean exists(String code) {
        FunctionGroup group = codeCache.get(code);
        return group != null && !group.isEmpty();
    }

    @Override
    public List<FunctionGroup> getCodeGroups() {
        return new ArrayList<>(codeCache.values());
    }

    @Override
    public Session getSession(int sid) {
        return sessionCacheManager.getSession(sid);
    }

    /**
     * Removes a single function from the cache and from its session; the runtime copy is dropped
     * even when the id is not cached.
     */
    public void remove(int fid) {
        FunctionDto f = fidCache.remove(fid);
        if (f != null) {
            getGroup(f.getCode()).remove(fid);
            if (f.getSessionId() > 0) {
                getSession(f.getSessionId()).removeFunction(fid);
            }
            invalidateRuntimeCache(f);
        }
    }

    /**
     * Throws when the function is not cached, because the session stores the full object.
     */
    public void markFunctionToDelete(int fid, int sid) {
        FunctionDto f = get(fid);
        if (f == null) {
            throw new OblevikRuntimeException("Function not found in cache manager: " + fid);
        }
        log.debug("marking function to delete: {} in session: {}", f, sid);
        getSession(sid).setToDelete(f);
    }

    /**
     * Removes the delete mark of the function from the session.
     */
    public void revertDelete(int fid, int sid) {
        log.debug("removing from session: fid={}, sid={}", fid, sid);
        getSession(sid).removeFunction(fid);
    }

    /**
     * Drops the session's copy of a function (already deleted from the database) from the cache
     * and from the given session.
     */
    public void revertUpdate(int fid, int sid) {
        remove(fid);
        getSession(sid).removeFunction(fid);
    }

    /**
     * Drops the function from the runtime caches under the engine's uids of it (UidHelper: the
     * session's copy and the published one; flows also under their name without prefix) and
     * under the bare code.
     */
    public void invalidateRuntimeCache(FunctionDto f) {
        Collection<String> keys = runtimeKeys(f);
        log.debug("invalidating runtime function cache for: {}", keys);
        FunctionCache cache = runtimeCache;
        for (String key : keys) {
            if (cache != null) {
                cache.invalidate(key);
            }
            for (FunctionInvoker invoker : invokers) {
                invoker.invalidate(key);
            }
        }
    }

    private static Collection<String> runtimeKeys(FunctionDto f) {
        Set<String> keys = new LinkedHashSet<>();
        for (String code : List.of(f.getCode(), FlowPrefix.withoutPrefix(f.getCode()))) {
            keys.add(UidHelper.uid(code, f.getRegionVersion(), f.getSessionId()));
            keys.add(UidHelper.uid(code, f.getRegionVersion(), 0));
            keys.add(code);
        }
        return keys;
    }
}
