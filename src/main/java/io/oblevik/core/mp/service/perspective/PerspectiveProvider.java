/*
 * Every public lookup builds a fresh Resolver, through params() for parameters or functions() for
 * functions and flows, so both kinds share one resolution path. The Resolver wraps the matching
 * cache manager's code set, its group lookup and its session delete marks. It first narrows a
 * code's group to one profile's elements, then fixes the region and version, and finally prefers
 * the session's copy over the head. The session id comes from the caller or from currentSessionId,
 * and only ids above zero count as a session.
 */
package io.oblevik.core.mp.service.perspective;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.manager.BoundSession;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.manager.VersionCacheManager;
import io.oblevik.core.mp.manager.group.CodeGroup;
import io.oblevik.core.mp.manager.group.GroupElement;
import io.oblevik.core.mp.service.worksession.WorkSessionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Resolves which version of a parameter, function or flow a user sees for a code:
 * <ul>
 * <li>profile: the elements of the given profile when the code has any, otherwise the global
 * (profile-less) ones;</li>
 * <li>region: a regional code is seen in the version the user selected for its region, or else in
 * the region's active version; a code without region in its region-less version;</li>
 * <li>work session: the session's copy of that version wins over the head; a version marked for
 * delete in the session is not seen at all.</li>
 * </ul>
 * The session is the one bound to the thread (SessionManager.bind, possibly none), or else the
 * user's open work session. All lookups return null when nothing is visible. The boolean
 * argument of the explicit lookups says whether the work session is considered.
 */
@Slf4j
@Service
public class PerspectiveProvider {

    /**
     * Sentinel for no work session. Every session test checks sid > 0 first, so this value never
     * matches an element's session id.
     */
    private static final int NO_SESSION = -1;

    private final ParamCacheManager paramCacheManager;
    private final FunctionCacheManager functionCacheManager;
    private final VersionCacheManager versionCacheManager;
    /**
     * Resolved lazily; when no WorkSessionProvider bean is available, currentSessionId answers
     * NO_SESSION.
     */
    private final ObjectProvider<WorkSessionProvider> workSessionProvider;

    public PerspectiveProvider(ParamCacheManager paramCacheManager, FunctionCacheManager functionCacheManager,
            VersionCacheManager versionCacheManager, ObjectProvider<WorkSessionProvider> workSessionProvider) {
        this.paramCacheManager = paramCacheManager;
        this.functionCacheManager = functionCacheManager;
        this.versionCacheManager = versionCacheManager;
        this.workSessionProvider = workSessionProvider;
    }

    // PARAMETERS ---------------------------------------------------------------------------------

    public ParameterDto getParameter(String code) {
        return getParameter(code, LoginHelper.getCurrentProfileCode());
    }

    public ParameterDto getParameter(String code, String profileCode) {
        String user = LoginHelper.getCurrentUserName();
        // Goes through the thread-bound or open session of the current user, so the result can
        // differ from getHeadParameter for the same code.
        return params().visible(code, profileCode, user, currentSessionId(user));
    }

    public ParameterDto getParameter(String code, boolean useSession, String user, String profileCode,
            WorkSession session) {
        // The session object passed in decides, not the thread-bound one. useSession false or a
        // null session both give NO_SESSION, so only heads are seen.
        return params().visible(code, profileCode, user, useSession ? sid(session) : NO_SESSION);
    }

    /**
     * The code in whatever region it has: the session's copy of any version, else a head.
     */
    public ParameterDto getParameterInAnyRegion(String code, boolean useSession, String profileCode) {
        // Unlike the explicit overloads above, the session here is always the current user's.
        int sid = useSession ? currentSessionId(LoginHelper.getCurrentUserName()) : NO_SESSION;
        // Makes no active-version check: a session copy in any version wins, otherwise the first
        // head in group order.
        return params().inAnyRegion(code, profileCode, sid);
    }

    /** The head the current user sees, ignoring any work session. */
    public ParameterDto getHeadParameter(String code, String profileCode) {
        return params().visible(code, profileCode, LoginHelper.getCurrentUserName(), NO_SESSION);
    }

    public ParameterDto findParameterByCurrentVersion(String code, String profileCode, String versionNumber, int sid) {
        // The sid is used as given; zero or below skips both session copies and delete marks.
        return params().inVersion(code, profileCode, versionNumber, sid);
    }

    public List<ParameterDto> getParameterView(String profileCode) {
        return getParameterView(profileCode, p -> true);
    }

    public List<ParameterDto> getParameterView(String profileCode, Predicate<ParameterDto> filter) {
        return params().view(profileCode, filter);
    }

    /**
     * The parameters of one region version (regionCode null: the region-less ones) of the profile,
     * the session's copies over the heads.
     */
    public List<ParameterDto> getParameterViewByGivenProfileCode(String regionCode, String regionVersionNumber,
            String profileCode) {
        // Only elements of exactly this profile count (a null profile means the global ones), with
        // no fallback from a profile to global elements.
        return params().viewOfRegionVersion(profileCode, regionCode, regionVersionNumber);
    }

    // FUNCTIONS AND FLOWS ------------------------------------------------------------------------

    public FunctionDto getFunction(String code) {
        return getFunction(code, LoginHelper.getCurrentProfileCode());
    }

    public FunctionDto getFunction(String code, String profileCode) {
        String user = LoginHelper.getCurrentUserName();
        return functions().visible(code, profileCode, user, currentSessionId(user));
    }

    public FunctionDto getFunction(String code, boolean useSession, String user, String profileCode,
            WorkSession session) {
        return functions().visible(code, profileCode, user, useSession ? sid(session) : NO_SESSION);
    }

    public FunctionDto getFunctionInAnyRegion(String code, boolean useSession, String profileCode) {
        int sid = useSession ? currentSessionId(LoginHelper.getCurrentUserName()) : NO_SESSION;
        return functions().inAnyRegion(code, profileCode, sid);
    }

    public FunctionDto getHeadFunction(String code, String profileCode) {
        return functions().visible(code, profileCode, LoginHelper.getCurrentUserName(), NO_SESSION);
    }

    /** Flows are cached under their prefixed code (FlowPrefix.withPrefix). */
    public FunctionDto getFlow(String flowCodeWithPrefix, String profileCode) {
        return getFunction(flowCodeWithPrefix, profileCode);
    }

    public FunctionDto findFunctionByCurrentVersion(String code, String profileCode, String versionNumber, int sid) {
        return functions().inVersion(code, profileCode, versionNumber, sid);
    }

    /** The head of that version, whatever its profile and whatever any session marked. */
    public FunctionDto findFunctionByCurrentVersion(String code, String versionNumber) {
        // Unknown codes return null before the group is fetched.
        if (!functionCacheManager.exists(code)) {
            return null;
        }
        // Considers heads only, in the group's order. A null versionNumber matches a head without
        // a region version.
        return functionCacheManager.getGroup(code).getHeads().stream()
                .filter(f -> Objects.equals(version(f), versionNumber))
                .findFirst().orElse(null);
    }

    public boolean isFunctionMarkedToDelete(String code, String versionNumber, int sid) {
        // Short-circuits for sid zero or below, so getSession is never called without a session.
        return sid > 0 && functionCacheManager.getSession(sid).isFunctionMarkedToDelete(code, versionNumber);
    }

    public List<FunctionDto> getFunctionView(String profileCode, Predicate<FunctionDto> filter) {
        return functions().view(profileCode, filter);
    }

    public List<FunctionDto> getFunctionViewByGivenProfileCode(String regionCode, String regionVersionNumber,
            String profileCode) {
        return functions().viewOfRegionVersion(profileCode, regionCode, regionVersionNumber);
    }

    // RESOLUTION ---------------------------------------------------------------------------------

    private Resolver<ParameterDto> params() {
        // Its lambdas query the cache manager each time they run, and a code the manager does not
        // know resolves to a null group.
        return new Resolver<>(paramCacheManager::getCodes,
                code -> paramCacheManager.exists(code) ? paramCacheManager.getGroup(code) : null,
                (sid, code, ver) -> paramCacheManager.getSession(sid).isParamMarkedToDelete(code, ver));
    }

    private Resolver<FunctionDto> functions() {
        // Same wiring as params(), but over the function cache, which also holds flows under their
        // prefixed codes.
        return new Resolver<>(functionCacheManager::getCodes,
                code -> functionCacheManager.exists(code) ? functionCacheManager.getGroup(code) : null,
                (sid, code, ver) -> functionCacheManager.getSession(sid).isFunctionMarkedToDelete(code, ver));
    }

    /**
     * Returns null for an unknown code; every Resolver method turns that into nothing visible.
     */
    private interface GroupLookup<T extends GroupElement> {
        CodeGroup<T> find(String code);
    }

    /**
     * Whether session sid marks this code in this version number for delete; the version is null
     * for region-less elements.
     */
    private interface DeleteMark {
        boolean isMarked(int sid, String code, String version);
    }

    private final class Resolver<T extends GroupElement> {

        private final Supplier<Set<String>> codes;
        private final GroupLookup<T> groups;
        private final DeleteMark deleteMark;

        private Resolver(Supplier<Set<String>> codes, GroupLookup<T> groups, DeleteMark deleteMark) {
            this.codes = codes;
            this.groups = groups;
            this.deleteMark = deleteMark;
        }

        /** What the current user sees of every code, kept where the filter holds. */
        List<T> view(String profileCode, Predicate<T> filter) {
            String user = LoginHelper.getCurrentUserName();
            int sid = currentSessionId(user);
            // The session is resolved once for the whole view, so every code is seen through the
            // same session.
            return collect(code -> visible(code, profileCode, user, sid), filter);
        }

        List<T> viewOfRegionVersion(String profileCode, String regionCode, String regionVersionNumber) {
            int sid = currentSessionId(LoginHelper.getCurrentUserName());
            return collect(code -> inRegionVersion(code, profileCode, regionCode, regionVersionNumber, sid), e -> true);
        }

        private List<T> collect(Function<String, T> resolve, Predicate<T> filter) {
            List<T> result = new ArrayList<>();
            // Output follows the iteration order of the manager's code set; codes resolving to
            // null or failing the filter are dropped.
            for (String code : codes.get()) {
                T element = resolve.apply(code);
                if (element != null && filter.test(element)) {
                    result.add(element);
                }
            }
            return result;
        }

        T visible(String code, String profileCode, String user, int sid) {
            List<T> elements = elementsOfProfile(code, profileCode);
            if (elements.isEmpty()) {
                return null;
            }
            // A code counts as regional when any element of its profile has a region. Only the
            // user's selected or active version of that region is then seen.
            String region = regionOf(elements);
            String version = null;
            if (region != null) {
                // The active version is asked under the profile of the elements' region. For
                // example, elements of profile P whose region belongs to profile Q use Q.
                String regionProfile = regionProfileOf(elements, profileCode);
                version = versionCacheManager.getActiveVersion(region, user, regionProfile).orElse(null);
                // With no selected or active version, nothing is visible, even when heads exist.
                if (version == null) {
                    log.trace("no current version of region {} for user {}, {} not visible", region, user, code);
                    return null;
                }
            }
            // For a region-less code the version stays null, so pick matches only elements with
            // neither region nor region version.
            return pick(elements, code, region, version, sid);
        }

        T inRegionVersion(String code, String profileCode, String region, String version, int sid) {
            CodeGroup<T> group = groups.find(code);
            if (group == null) {
                return null;
            }
            // Exact profile match, with no global fallback.
            List<T> elements = group.getAll().stream()
                    .filter(e -> Objects.equals(e.getProfileCode(), profileCode))
                    .toList();
            // With a null region the version is dropped, so only region-less elements match.
            return pick(elements, code, region, region == null ? null : version, sid);
        }

        T inVersion(String code, String profileCode, String version, int sid) {
            List<T> elements = elementsOfProfile(code, profileCode);
            // A delete mark on this version hides the code even when a head of that version
            // exists.
            if (elements.isEmpty() || (sid > 0 && deleteMark.isMarked(sid, code, version))) {
                return null;
            }
            // The region is not compared here; any element whose version number matches can be
            // returned.
            T copy = first(elements, e -> sid > 0 && e.getElementSid() == sid && Objects.equals(version(e), version));
            return copy != null ? copy : first(elements, e -> e.isHead() && Objects.equals(version(e), version));
        }

        T inAnyRegion(String code, String profileCode, int sid) {
            List<T> elements = elementsOfProfile(code, profileCode);
            // A copy whose own version is marked for delete is passed over. The head fallback
            // below checks no marks.
            T copy = first(elements, e -> sid > 0 && e.getElementSid() == sid
                    && !deleteMark.isMarked(sid, code, version(e)));
            return copy != null ? copy : first(elements, GroupElement::isHead);
        }

        private T pick(List<T> elements, String code, String region, String version, int sid) {
            Predicate<T> inVersion = e -> Objects.equals(regionCode(e), region) && Objects.equals(version(e), version);
            if (sid > 0) {
                // Example: if session 7 marks version 2, both session 7's copy and the head of
                // version 2 are hidden. The check comes before the copy search, so there is no
                // fallback to the head.
                if (deleteMark.isMarked(sid, code, version)) {
                    return null;
                }
                T copy = first(elements, e -> e.getElementSid() == sid && inVersion.test(e));
                if (copy != null) {
                    return copy;
                }
            }
            // Used when there is no session or no session copy of this region and version; if no
            // head matches either, the result is null.
            return first(elements, e -> e.isHead() && inVersion.test(e));
        }

        /**
         * The elements of the profile when the code has any there, else the global ones. No profile
         * means the current user's (a script's nested get, call or flow passes none).
         */
        private List<T> elementsOfProfile(String code, String requestedProfileCode) {
            CodeGroup<T> group = groups.find(code);
            if (group == null) {
                return List.of();
            }
            Collection<T> all = group.getAll();
            // A null profile falls back to the current user's. If that is also null, only global
            // elements are returned.
            String profileCode = requestedProfileCode != null ? requestedProfileCode : LoginHelper.getCurrentProfileCode();
            if (profileCode != null) {
                // Example: profile P with a P head and a global head gives only the P head. A
                // profile Q with no elements of its own gives the global head.
                List<T> own = all.stream().filter(e -> profileCode.equals(e.getProfileCode())).toList();
                if (!own.isEmpty()) {
                    return own;
                }
            }
            return all.stream().filter(e -> e.getProfileCode() == null).toList();
        }

        /** The region of the code: of its heads first, else of any element. */
        private String regionOf(List<T> elements) {
            // Heads decide first, so a session copy cannot set the region while some head has one.
            T regional = first(elements, e -> e.isHead() && regionCode(e) != null);
            if (regional == null) {
                // Only when no head has a region does any other element, such as a session copy,
                // decide it.
                regional = first(elements, e -> regionCode(e) != null);
            }
            return regional != null ? regionCode(regional) : null;
        }

        /**
         * Uses the first region in list order that carries a profile. With none, it returns the
         * profile code as passed to visible, possibly null, not the one substituted in
         * elementsOfProfile.
         */
        private String regionProfileOf(List<T> elements, String profileCode) {
            for (T e : elements) {
                RegionDto r = e.getRegion();
                if (r != null && r.getProfileCode() != null) {
                    return r.getProfileCode();
                }
            }
            return profileCode;
        }

        private T first(Collection<T> elements, Predicate<T> condition) {
            // Linear scan in collection order, so when several elements match, the group's element
            // order decides.
            for (T e : elements) {
                if (condition.test(e)) {
                    return e;
                }
            }
            return null;
        }
    }

    private static String regionCode(GroupElement e) {
        // Takes the code from the region if the element has one, else from its region version;
        // null means region-less.
        RegionDto r = e.getRegion();
        if (r != null) {
            return r.getCode();
        }
        RegionVersionDto rv = e.getRegionVersion();
        return rv != null ? rv.getRegionCode() : null;
    }

    private static String version(GroupElement e) {
        // The version comes only from the region version, so an element with a region but no
        // region version has a null version.
        RegionVersionDto rv = e.getRegionVersion();
        return rv != null ? rv.getNumber() : null;
    }

    // SESSION ------------------------------------------------------------------------------------

    private static int sid(WorkSession session) {
        // A null session maps to NO_SESSION; an id of zero or below also acts as no session
        // further on.
        return session != null ? session.getId() : NO_SESSION;
    }

    /**
     * The session bound to this thread (a bound "no session" counts), else the user's open one.
     */
    private int currentSessionId(String user) {
        BoundSession bound = SessionManager.getBoundSession();
        // A bound session always wins. An inactive bound one forces NO_SESSION even if the user
        // has an open session.
        if (bound != null) {
            return bound.active() ? bound.session().getId() : NO_SESSION;
        }
        if (user == null) {
            return NO_SESSION;
        }
        WorkSessionProvider provider = workSessionProvider.getIfAvailable();
        if (provider == null) {
            return NO_SESSION;
        }
        // An empty result from the provider gives NO_SESSION.
        return provider.get(false, user).map(WorkSession::getId).orElse(NO_SESSION);
    }
}
