package io.oblevik.runtime.core;

import lombok.Value;

/**
 * An engine uid {@code code[@version][:sid][%mid]}: the element code, its region-version number,
 * the work-session id (0: head) and, for slave parameters, the master parameter's id (0: none).
 */
@Value
public class Uid {

    String code;
    String version;
    int sid;
    int mid;

    public static Uid parse(String uid) {
        if (uid == null || uid.isBlank()) {
            throw new IllegalArgumentException("empty uid");
        }
        String s = uid.trim();
        int mid = 0;
        int sid = 0;
        String version = null;
        int p = s.lastIndexOf('%');
        if (p > 0 && isNumber(s.substring(p + 1))) {
            mid = Integer.parseInt(s.substring(p + 1));
            s = s.substring(0, p);
        }
        p = s.lastIndexOf(':');
        if (p > 0 && isNumber(s.substring(p + 1))) {
            sid = Integer.parseInt(s.substring(p + 1));
            s = s.substring(0, p);
        }
        p = s.indexOf('@');
        if (p > 0) {
            version = s.substring(p + 1);
            s = s.substring(0, p);
        }
        return new Uid(s, version, sid, mid);
    }

    /**
     * The key the prepared-parameter cache is invalidated by: "code@ver:sid", or "code:sid".
     */
    public String cacheKey() {
        return version != null ? code + "@" + version + ':' + sid : code + ':' + sid;
    }

    private static boolean isNumber(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
