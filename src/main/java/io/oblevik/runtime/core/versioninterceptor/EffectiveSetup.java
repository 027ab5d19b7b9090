package io.oblevik.runtime.core.versioninterceptor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The effective region versions and the effective date chosen for the current thread. A version set
 * without a profile applies to the region in every profile.
 */
public final class EffectiveSetup {

    private static final String ANY_PROFILE = "";

    private static final ThreadLocal<Map<String, String>> VERSIONS = new ThreadLocal<>();
    private static final ThreadLocal<Date> DATE = new ThreadLocal<>();

    private EffectiveSetup() {
    }

    public static void setVersion(String profileCode, String regionCode, String version) {
        Map<String, String> map = VERSIONS.get();
        if (map == null) {
            map = new HashMap<>();
            VERSIONS.set(map);
        }
        map.put(key(profileCode, regionCode), version);
    }

    public static void clearVersion(String profileCode, String regionCode) {
        Map<String, String> map = VERSIONS.get();
        if (map != null) {
            map.remove(key(profileCode, regionCode));
        }
    }

    /**
     * The version set for the region of the profile, falling back to one set for the region alone.
     */
    public static String getVersion(String profileCode, String regionCode) {
        Map<String, String> map = VERSIONS.get();
        if (map == null || map.isEmpty() || regionCode == null) {
            return null;
        }
        String v = profileCode != null ? map.get(key(profileCode, regionCode)) : null;
        return v != null ? v : map.get(key(null, regionCode));
    }

    public static boolean hasVersions() {
        Map<String, String> map = VERSIONS.get();
        return map != null && !map.isEmpty();
    }

    public static void clearVersions() {
        VERSIONS.remove();
    }

    public static void setDate(Date date) {
        if (date == null) {
            DATE.remove();
        } else {
            DATE.set(new Date(date.getTime()));
        }
    }

    public static Date getDate() {
        return DATE.get();
    }

    public static void clearDate() {
        DATE.remove();
    }

    public static void clear() {
        VERSIONS.remove();
        DATE.remove();
    }

    private static String key(String profileCode, String regionCode) {
        return (profileCode != null ? profileCode.toLowerCase() : ANY_PROFILE) + "|" + regionCode.toLowerCase();
    }
}
