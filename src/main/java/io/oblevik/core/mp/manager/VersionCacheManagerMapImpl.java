/*
 * Keeps versions in two concurrent maps, by id and by a regionCode@number key, plus one UserView
 * per user holding personal version rules. put and remove keep the two maps in step. sync compares
 * an incoming full list with the cache, applies each creation, change and removal through put and
 * remove, and reports them in a SyncResult. Active version lookup scans the id map, after checking
 * the user's view when a user is given.
 */
package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.manager.model.UserVersionData;
import io.oblevik.core.mp.manager.model.VersionData;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.sync.SyncResult;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class VersionCacheManagerMapImpl implements VersionCacheManager {

    private static final int INITIAL_BUFFER_SIZE = 1000;
    private static final String UID_SEPARATOR = "@";

    private final Map<Integer, VersionData> vidCache = new ConcurrentHashMap<>();
    /**
     * One entry per region and number; when two ids share a key, the later put wins and removing
     * the other id leaves it in place.
     */
    private final Map<String, VersionData> uidCache = new ConcurrentHashMap<>();
    private final Map<String, UserView> userMap = new ConcurrentHashMap<>();

    @Override
    public void put(VersionData v) {
        VersionData old = vidCache.put(v.getId(), v);
        if (old != null) {
            uidCache.computeIfPresent(uid(old), (k, stored) -> stored.getId() == old.getId() ? null : stored);
        }
        uidCache.put(uid(v), v);
    }

    @Override
    public void putAll(Collection<VersionData> list) {
        for (VersionData v : list) {
            put(v);
        }
    }

    @Override
    public SyncResult<VersionData> sync(Collection<VersionData> versions) {
        SyncResult<VersionData> result = new SyncResult<>();
        // Incoming ids are all collected before the removal pass, so a version counts as removed
        // only if its id is absent from the whole list.
        Map<Integer, VersionData> newOrModifiedVersions = new HashMap<>();
        for (VersionData curr : versions) {
            newOrModifiedVersions.put(curr.getId(), curr);
            checkNewOrModifiedVersions(result, curr);
        }
        // getAll returns a copy, so removing inside the loop is harmless; versions just put are in
        // the incoming map and kept. E.g. cache {1,2}, incoming {2 changed, 3}: 2 updated, 3
        // created, then 1 deleted.
        for (VersionData prev : getAll()) {
            checkRemovedVersions(result, newOrModifiedVersions, prev);
        }
        return result;
    }

    private void checkRemovedVersions(SyncResult<VersionData> result,
                                      Map<Integer, VersionData> newOrModifiedVersions, VersionData prev) {
        int vid = prev.getId();
        if (!newOrModifiedVersions.containsKey(vid)) {
            result.addDeleted(prev);
            remove(prev.getId());
        }
    }

    private void checkNewOrModifiedVersions(SyncResult<VersionData> result, VersionData curr) {
        int vid = curr.getId();
        VersionData prev = vidCache.get(vid);
        if (prev != null) {
            if (!eq(prev, curr)) {
                result.addUpdated(curr);
                put(curr);
            }
        } if (prev == null) {
            result.addCreated(curr);
            put(curr);
        }
    }

    private boolean eq(VersionData v1, VersionData v2) {
        // Profile is not compared, so a version differing only in profile counts as unchanged and
        // the cached copy is kept.
        return v1.getId() == v2.getId()
            && v1.getRegionId() == v2.getRegionId()
            && eq(v1.getRegionCode(), v2.getRegionCode())
            && eq(v1.getNumber(), v2.getNumber())
            && v1.isActive() == v2.isActive();
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    private boolean eq(String s1, String s2) {
        if (s1 != null) {
            return s1.equals(s2);
        } else return s2 == null;
    }

    @Override
    public void remove(int vid) {
        VersionData v = vidCache.remove(vid);
        if (v != null) {
            String uid = uid(v);
            VersionData stored = uidCache.get(uid);
            // As in put, the key is removed only if it still belongs to this id.
            if (stored != null && stored.getId() == vid) {
                uidCache.remove(uid);
            }
        }
    }

    @Override
    public void putUserVersion(String user, VersionData v) {
        getUserView(user).put(v);
    }

    @Override
    public void putAllUserVersions(Collection<UserVersionData> list) {
        for (UserVersionData uv : list) {
            putUserVersion(uv.getUser(), uv.getVersionData());
        }
    }

    @Override
    public void clearUserView(String user) {
        // Creates an empty view for an unknown user.
        getUserView(user).clear();
    }

    @Override
    public VersionData get(int vid) {
        return vidCache.get(vid);
    }

    @Override
    public VersionData get(String regionCode, String versionNumber) {
        return uidCache.get(uid(regionCode, versionNumber));
    }

    @Override
    public Optional<String> getActiveVersion(String regionCode, String profile) {
        // Scans every cached version; when several are active for the same region and profile, the
        // one returned depends on map iteration order.
        return vidCache.values().stream()
            .filter(version -> isActive(regionCode, profile, version))
            .findFirst().map(VersionData::getNumber);
    }

    private boolean isActive(String regionCode, String profile, VersionData v) {
        return v.isActive() &&
            StringUtils.equals(v.getRegionCode(), regionCode)
            && (profile == null || StringUtils.equals(v.getProfile(), profile));
    }

    @Override
    public Optional<String> getActiveVersion(@NotNull String regionCode, String user, @NotNull String profile) {
        // If user is not null, we look into the user's version map first; if there is no rule there
        // (or user==null), we take the first active version found for the given region.
        Optional<String> version = Optional.empty();
        if (user != null) {
            UserView userView = userMap.get(user);
            if (userView != null) {
                version = userView.getVersion(regionCode, profile);
            }
        }
        if (!version.isPresent()) {
            version = getActiveVersion(regionCode, profile);
        }
        return version;
    }

    @Override
    public String uid(String regionCode, String versionNumber) {
        return regionCode + UID_SEPARATOR + versionNumber;
    }

    @Override
    public String uid(VersionData v) {
        return uid(v.getRegionCode(), v.getNumber());
    }

    @Override
    public List<VersionData> getAll() {
        return new ArrayList<>(vidCache.values());
    }

    @Override
    public String printState() {
        StringBuilder sb = new StringBuilder(INITIAL_BUFFER_SIZE);
        line(sb, "VersionCacheManager internal state: ");
        line(sb, "VID cache:");
        for (Map.Entry<Integer, VersionData> e : vidCache.entrySet()) {
            // Ids are right-aligned to seven characters, e.g. 42 prints with five leading spaces.
            line(sb, String.format("%7d : %s", e.getKey(), e.getValue()));
        }
        line(sb, Printer.print(uidCache.entrySet(), "UID cache"));
        line(sb, "user versions:");
        for (UserView view : userMap.values()) {
            Map<RegionIdentifier, VersionData> userVersions = view.getVersionMap();
            line(sb, Printer.print(userVersions.entrySet(), "user: " + view.getUser()));
        }
        return sb.toString();
    }

    @Override
    public void logVidCache() {
        if (log.isDebugEnabled()) {
            log.debug("{}", Printer.print(vidCache.values(), "vid cache values"));
        }
    }

    private UserView getUserView(String user) {
        // Used on writes only; getActiveVersion reads userMap directly, so lookups for unknown
        // users create nothing.
        return userMap.computeIfAbsent(user, UserView::new);
    }

    private void line(StringBuilder sb, String line) {
        sb.append(line).append(Separator.DEFAULT.getValue());
    }
}
