package io.oblevik.runtime.engine.core.prepared;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's prepared-parameter cache over a concurrent map.
 */
public class MapPreparedParamCache implements PreparedParamCache {

    private final Map<String, CacheEntry<PreparedParameter>> map = new ConcurrentHashMap<>();

    @Override
    public void put(String paramName, PreparedParameter pp) {
        map.put(paramName, new CacheEntry<>(paramName, pp, System.currentTimeMillis()));
    }

    @Override
    public PreparedParameter get(String paramName) {
        CacheEntry<PreparedParameter> e = map.get(paramName);
        return e != null ? e.getValue() : null;
    }

    @Override
    public void invalidate(String paramName) {
        map.remove(paramName);
    }

    /**
     * Drops every entry of the parameter, whether it was stored as its own matrix or as the matrix
     * of a hard link.
     */
    @Override
    public void invalidate(int id) {
        map.values().removeIf(e -> e.getValue().getId() == id || e.getValue().getMatrixId() == id);
    }

    @Override
    public void invalidate() {
        map.clear();
    }

    @Override
    public List<CacheEntry<PreparedParameter>> list() {
        return new ArrayList<>(map.values());
    }

    @Override
    public String findKey(int pid) {
        return map.values().stream().filter(e -> e.getValue().getId() == pid).map(CacheEntry::getKey).findFirst().orElse(null);
    }

    @Override
    public int size() {
        return map.size();
    }
}
