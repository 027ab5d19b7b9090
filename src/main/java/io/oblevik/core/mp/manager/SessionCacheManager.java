/*
 * Creates one Session per id on first request and returns that same instance afterwards; sessions
 * are never removed.
 */
package io.oblevik.core.mp.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class SessionCacheManager {

    private final Map<Integer, Session> sessionMap = new ConcurrentHashMap<>();

    public Session getSession(int sid) {
        return sessionMap.computeIfAbsent(sid, Session::new);
    }
}
