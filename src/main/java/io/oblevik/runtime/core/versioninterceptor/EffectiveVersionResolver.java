package io.oblevik.runtime.core.versioninterceptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.oblevik.runtime.core.datasource.JdbcAccess;
import io.oblevik.runtime.model.RegionVersion;

/**
 * Decides which version of each region is effective. Per region, the first that applies wins:
 * <ol>
 * <li>the explicit configuration;</li>
 * <li>the version set on the current thread ({@link EffectiveSetup});</li>
 * <li>the version the user has selected;</li>
 * <li>with an effective date on the thread: the version whose schedule started last on or before it;</li>
 * <li>the active version.</li>
 * </ol>
 */
public class EffectiveVersionResolver {

    private static final String SQL = "select rv.id, rv.versionNumber, rv.active, r.code, r.profile_code,"
            + " (select max(s.validFrom) from @RegionVersionSchedule s where s.regionVersion_id = rv.id and s.validFrom <= ?) as valid_from"
            + " from @RegionVersion rv join @Region r on r.id = rv.region_id"
            + " where rv.archive = 0 and r.archive = 0";

    private final JdbcAccess jdbc;

    public EffectiveVersionResolver(JdbcAccess jdbc) {
        this.jdbc = jdbc;
    }

    public List<RegionVersionRow> loadVersions(Date at) {
        return jdbc.query(SQL, rs -> new RegionVersionRow(rs.getInt("id"), rs.getString("profile_code"), rs.getString("code"),
                rs.getString("versionNumber"), rs.getInt("active") == 1, rs.getTimestamp("valid_from")), new java.sql.Timestamp(at.getTime()));
    }

    /**
     * The ids of the effective versions of every region of the profile (all profiles when null).
     */
    public Set<Integer> resolve(String profileCode, EffectiveVersionConfiguration conf, Collection<RegionVersion> userVersions) {
        Date date = EffectiveSetup.getDate();
        List<RegionVersionRow> rows = loadVersions(date != null ? date : new Date());
        Map<String, List<RegionVersionRow>> byRegion = new LinkedHashMap<>();
        for (RegionVersionRow r : rows) {
            if (profileCode == null || profileCode.equalsIgnoreCase(r.getProfileCode())) {
                byRegion.computeIfAbsent(r.getProfileCode() + "|" + r.getRegionCode(), k -> new ArrayList<>()).add(r);
            }
        }
        Set<Integer> ids = new HashSet<>();
        for (List<RegionVersionRow> versions : byRegion.values()) {
            RegionVersionRow chosen = choose(versions, conf, userVersions, date);
            if (chosen != null) {
                ids.add(chosen.getId());
            }
        }
        return ids;
    }

    /**
     * The effective version of one region, given all of its versions.
     */
    public RegionVersionRow choose(List<RegionVersionRow> versions, EffectiveVersionConfiguration conf, Collection<RegionVersion> userVersions,
            Date date) {
        if (versions.isEmpty()) {
            return null;
        }
        String profile = versions.get(0).getProfileCode();
        String region = versions.get(0).getRegionCode();
        String number = conf != null ? conf.versionFor(profile, region) : null;
        if (number == null) {
            number = EffectiveSetup.getVersion(profile, region);
        }
        if (number != null) {
            RegionVersionRow r = byNumber(versions, number);
            if (r != null) {
                return r;
            }
        }
        if (userVersions != null) {
            for (RegionVersion uv : userVersions) {
                for (RegionVersionRow r : versions) {
                    if (r.getId() == uv.getId()) {
                        return r;
                    }
                }
            }
        }
        if (date != null) {
            RegionVersionRow best = null;
            for (RegionVersionRow r : versions) {
                if (r.getValidFrom() != null && (best == null || r.getValidFrom().after(best.getValidFrom()))) {
                    best = r;
                }
            }
            if (best != null) {
                return best;
            }
        }
        return versions.stream().filter(RegionVersionRow::isActive).findFirst().orElse(null);
    }

    private static RegionVersionRow byNumber(List<RegionVersionRow> versions, String number) {
        return versions.stream().filter(r -> number.equals(r.getVersionNumber())).findFirst().orElse(null);
    }
}
