/*
 * Cache key of profile, session id and version ids with Lombok value equality; a sid of 0 or below
 * becomes -1 and null versions become an empty set, so sid 0 and sid -5 give equal keys.
 */
package io.oblevik.core.domain;

import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class TreeKey {
    public final String profile;
    public final int sid;
    public final Set<Integer> versionIds;

    public TreeKey(String profile, int sid, Set<Integer> versionIds) {
        this.profile = profile;
        this.sid = sid > 0 ? sid : -1;
        this.versionIds = versionIds != null ? versionIds : Set.of();
    }

    public TreeKey(String profile, Set<Integer> versionIds) {
        this(profile, -1, versionIds);
    }

    @Override
    public String toString() {
        return profile + ":" + sid + ":" + versionIds;
    }
}
