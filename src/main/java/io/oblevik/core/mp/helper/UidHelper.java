package io.oblevik.core.mp.helper;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

/**
 * Как хранится код параметра в пределах каталога.
 */
public final class UidHelper {

    /**
     * A null version means the uid gets no '@' part.
     */
    private static final String NO_VER = null;
    private static final int NO_MID = 0;

    private UidHelper() {
        // Utility class
    }

    /**
     * Construct object's unique id.
     *
     * @param code параметра;
     * @param ver  версия;
     * @param sid  сессия;
     * @param mid  мета-сессия;
     * @return уникальный идентификатор.
     */
    public static String uid(String code, String ver, int sid, int mid) {
        // e.g. uid("A", "2", 5, 3) gives "A@2:5%3". With ver null and sid and mid 0 it is just the
        // code. A null code is appended as "null".
        StringBuilder sb = new StringBuilder(64);
        sb.append(code);
        if (ver != null) {
            sb.append('@').append(ver);
        }
        // Zero and negative ids are both left out, so they give the same uid.
        if (sid > 0) {
            sb.append(':').append(sid);
        }
        if (mid > 0) {
            sb.append('%').append(mid);
        }
        return sb.toString();
    }

    public static String uid(String code, String ver, int sid) {
        return uid(code, ver, sid, NO_MID);
    }

    public static String uid(String code, int sid) {
        return uid(code, NO_VER, sid, NO_MID);
    }

    /**
     * Get unique id string for parameter.
     *
     * @param code of parameter
     * @param rv   - region version
     * @param sid  - session id
     * @return uid
     */
    public static String uid(String code, RegionVersionDto rv, int sid) {
        // A null region version and a version with a null number both give a uid with no version
        // part.
        String ver = rv != null ? rv.getNumber() : null;
        return uid(code, ver, sid);
    }

    public static String uid(String code, RegionVersionDto rv, int sid, int mid) {
        String ver = rv != null ? rv.getNumber() : null;
        return uid(code, ver, sid, mid);
    }

    /**
     * Get unique id string for saved parameter.
     *
     * @param p parameter
     * @return uid
     */
    public static String uid(ParameterDto p) {
        // No meta-session part: the three-argument overload passes NO_MID.
        return uid(p.getCode(), p.getRegionVersion(), p.getSessionId());
    }

    public static String uid(FunctionDto f) {
        return uid(f.getCode(), f.getRegionVersion(), f.getSessionId());
    }

}
