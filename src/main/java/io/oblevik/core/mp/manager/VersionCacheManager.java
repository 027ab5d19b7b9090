/*
 * Defines the version cache: lookup by numeric id or by a region code and version number key, bulk
 * sync against a fresh full list, per-user version rules, and active version resolution for a
 * region and profile, optionally for a user. Both uid forms must agree, since get by region and
 * number looks up the key they build.
 */
package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.manager.model.UserVersionData;
import io.oblevik.core.mp.manager.model.VersionData;
import io.oblevik.runtime.sync.SyncResult;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface VersionCacheManager {

    void put(VersionData v);

    void putAll(Collection<VersionData> list);

    SyncResult<VersionData> sync(Collection<VersionData> versions);

    void remove(int vid);

    void putUserVersion(String user, VersionData v);

    void putAllUserVersions(Collection<UserVersionData> list);

    void clearUserView(String user);

    VersionData get(int vid);

    VersionData get(String regionCode, String versionNumber);

    Optional<String> getActiveVersion(String regionCode, String profile);

    Optional<String> getActiveVersion(@NotNull String regionCode, String user, @NotNull String profile);

    String uid(String regionCode, String versionNumber);

    String uid(VersionData v);

    List<VersionData> getAll();

    String printState();

    void logVidCache();
}
