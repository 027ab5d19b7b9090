/*
 * Decides whether a user may read or write parameters, functions and domain elements by comparing
 * the user's cached right codes with the element's tags. Each element check follows one route. If
 * the element has a profile code, it goes through checkProfileElementRight, which also needs a
 * domain right for that profile. Otherwise it goes through checkGlobalElementRight. The overloads
 * that take TagDto collections build the right codes from the names of the access-control tags and
 * require all of them. A null login anywhere means the user taken from LoginHelper. PAR_R_ALL and
 * PAR_W_ALL grant access before any tag is examined.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TagAccessServiceImpl implements TagAccessService {

    /**
     * Source of each user's category rights and domain rights, looked up by login; a login with no
     * entry gets empty rights, so every check that needs a right denies.
     */
    private final UsersCacheManager userCache;

    @Autowired
    public TagAccessServiceImpl(UsersCacheManager userCache) {
        this.userCache = userCache;
    }

    //read par
    @Override
    public boolean checkParReadRight(Collection<TagDto> tags) {
        // Uses the TagDto route, where all access-control tags of the list must be held.
        return checkParReadRight(getCurrentUserAllReadTags(), tags);
    }

    @Override
    public boolean checkParReadRight(ParameterDto parameter) {
        // A null element is denied rather than rejected with an exception.
        if (parameter == null) return false;
        Set<String> userTags = getCurrentUserAllReadTags();
        // These are already right codes and are compared with the user's rights unchanged, unlike
        // the TagDto overloads, which build codes from tag names.
        Set<String> ac = parameter.getReadAccessControlCategories();
        // Passing null as the login makes the profile-right lookup fall back to the current user.
        return parameter.getProfileCode() != null ?
                checkProfileElementRight(userTags, null, parameter.getProfileCode(), ac, true) :
                checkGlobalElementRight(userTags, ac, true);
    }

    @Override
    public boolean checkFunReadRight(FunctionDto function) {
        // Functions are checked against the same PAR_* rights as parameters; no separate function
        // rights are consulted.
        if (function == null) return false;
        Set<String> userTags = getCurrentUserAllReadTags();
        Set<String> ac = function.getReadAccessControlCategories();
        return function.getProfileCode() != null ?
                checkProfileElementRight(userTags, null, function.getProfileCode(), ac, true) :
                checkGlobalElementRight(userTags, ac, true);
    }

    @Override
    public boolean checkParReadRight(String userLogin, ParameterDto parameter) {
        if (parameter == null) return false;
        // Same decision as the current-user variant, but both the category rights and the profile
        // rights are taken from the named login.
        Set<String> userTags = getUserAllReadTags(userLogin);
        Set<String> ac = parameter.getReadAccessControlCategories();
        return parameter.getProfileCode() != null ?
                checkProfileElementRight(userTags, userLogin, parameter.getProfileCode(), ac, true) :
                checkGlobalElementRight(userTags, ac, true);
    }

    @Override
    public boolean checkFunReadRight(String userLogin, FunctionDto function) {
        if (function == null) return false;
        Set<String> userTags = getUserAllReadTags(userLogin);
        Set<String> ac = function.getReadAccessControlCategories();
        return function.getProfileCode() != null ?
                checkProfileElementRight(userTags, userLogin, function.getProfileCode(), ac, true) :
                checkGlobalElementRight(userTags, ac, true);
    }

    //write par
    @Override
    public boolean checkParWriteRight(Collection<TagDto> tags) {
        return checkParWriteRight(getCurrentUserAllWriteTags(), tags);
    }

    @Override
    public boolean checkParWriteRight(ParameterDto parameter) {
        if (parameter == null) return false;
        // The write path differs from the read path in two ways: it reads the write rights and the
        // write access-control codes, and it passes false so that all tags are required.
        Set<String> userTags = getCurrentUserAllWriteTags();
        Set<String> ac = parameter.getWriteAccessControlCategories();
        return parameter.getProfileCode() != null ?
                checkProfileElementRight(userTags, null, parameter.getProfileCode(), ac, false) :
                checkGlobalElementRight(userTags, ac, false);
    }

    //write fun
    @Override
    public boolean checkFunWriteRight(FunctionDto function) {
        if (function == null) return false;
        Set<String> userTags = getCurrentUserAllWriteTags();
        Set<String> ac = function.getWriteAccessControlCategories();
        return function.getProfileCode() != null ?
                checkProfileElementRight(userTags, null, function.getProfileCode(), ac, false) :
                checkGlobalElementRight(userTags, ac, false);
    }

    @Override
    public boolean checkParRight(Collection<TagDto> tags) {
        // Delegates to the read check, so this method never looks at write rights.
        return checkParReadRight(tags);
    }

    @Override
    public boolean checkParRight(ParameterDto parameter) {
        return checkParReadRight(parameter);
    }

    @Override
    public boolean checkParRight(String userLogin, ParameterDto parameter) {
        return checkParReadRight(userLogin, parameter);
    }

    @Override
    public boolean checkFunRight(String userLogin, FunctionDto function) {
        return checkFunReadRight(userLogin, function);
    }

    @Override
    public Collection<TagDto> getUserMissingParWriteRights(ParameterDto parameter) {
        // Unlike the check methods, this one has no null guard, so the parameter must be non-null.
        return getMissingWriteRights(getCurrentUserAllWriteTags(), parameter.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingParWriteRights(String userLogin, ParameterDto parameter) {
        return getMissingWriteRights(getUserAllWriteTags(userLogin), parameter.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingFunWriteRights(FunctionDto function) {
        return getMissingWriteRights(getCurrentUserAllWriteTags(), function.getCategories());
    }

    @Override
    public Collection<TagDto> getUserMissingFunWriteRights(String userLogin, FunctionDto function) {
        return getMissingWriteRights(getUserAllWriteTags(userLogin), function.getCategories());
    }

    /**
     * With PAR_W_ALL nothing is missing. Otherwise an access-control tag is missing unless the
     * user holds its category right, and a basic tag is missing unless the user holds PAR_W.
     * Example: a user with only PAR_W and tags [access-control A, basic B] gets [A].
     */
    private Collection<TagDto> getMissingWriteRights(Set<String> userWriteTagCodes, Collection<TagDto> allParamTags) {
        if (userWriteTagCodes.contains(SystemRights.PAR_W_ALL.name())) {
            return Collections.emptyList();
        }
        // A LinkedHashSet keeps the tags in input order and drops repeated tags.
        Set<TagDto> missingTags = new LinkedHashSet<>();
        for (TagDto tag : allParamTags) {
            if (tag.isAccessControl()) {
                checkMissingAccessControlTag(tag, missingTags, userWriteTagCodes);
            } else {
                checkMissingBasicTag(tag, missingTags, userWriteTagCodes);
            }
        }
        return missingTags;
    }

    private void checkMissingAccessControlTag(TagDto category, Collection<TagDto> missingTags, Collection<String> userWriteTagCodes) {
        // The right code is the category prefix plus the upper-cased tag name.
        if (!userWriteTagCodes.contains(SystemRights.PAR_W_CAT_ + category.getName().toUpperCase())) {
            missingTags.add(category);
        }
    }

    private void checkMissingBasicTag(TagDto tag, Collection<TagDto> missingTags, Collection<String> userWriteTagCodes) {
        // A single PAR_W right covers every basic tag, so either all basic tags are missing or
        // none is.
        if (!userWriteTagCodes.contains(SystemRights.PAR_W.name())) {
            missingTags.add(tag);
        }
    }

    /**
     * A null list is denied. If the list holds no access-control tags, PAR_R is enough; otherwise
     * the user needs the read code of every access-control tag, so with tags X and Y, holding only
     * X's code fails.
     */
    private boolean checkParReadRight(Collection<String> userTags, Collection<TagDto> tags) {
        // This null check runs before the PAR_R_ALL bypass, so even a PAR_R_ALL holder is denied
        // for a null list.
        if (tags == null) return false;
        if (userTags.contains(SystemRights.PAR_R_ALL.name())) return true;
        //compute accessControlTags
        Set<String> accessControlTags = new HashSet<>();
        for (TagDto tag : tags) {
            if (tag.isAccessControl()) {
                accessControlTags.add(SystemRights.PAR_R_CAT_ + tag.getName().toUpperCase());
            }
        }
        if (accessControlTags.isEmpty()) {
            //they don't have any accessControlTags, so they should have basic PAR_R right
            return userTags.contains(SystemRights.PAR_R.name());
        } else {
            //only user with equal or more accessControlTags than of parameter has a read right
            return userTags.containsAll(accessControlTags);
        }
    }

    /**
     * Mirrors the read check with the write codes: PAR_W_ALL bypasses, PAR_W covers lists with no
     * access-control tags, and otherwise every access-control write code is required.
     */
    private boolean checkParWriteRight(Collection<String> userTags, Collection<TagDto> tags) {
        if (tags == null) return false;
        if (userTags.contains(SystemRights.PAR_W_ALL.name())) return true;
        //compute accessControlTags
        Set<String> accessControlTags = new HashSet<>();
        for (TagDto tag : tags) {
            if (tag.isAccessControl()) {
                accessControlTags.add(SystemRights.PAR_W_CAT_ + tag.getName().toUpperCase());
            }
        }
        if (accessControlTags.isEmpty()) {
            //they don't have any accessControlTags, so they should have basic PAR_W right
            return userTags.contains(SystemRights.PAR_W.name());
        } else {
            //only user with equal or more accessControlTags than of parameter has a write right
            return userTags.containsAll(accessControlTags);
        }
    }

    /**
     * Elements with no profile. With no tags, the basic PAR_R or PAR_W right is required. With
     * tags, reading needs any one tag and writing needs all of them: for tags {c1, c2} and a user
     * holding {c1}, read is true and write is false.
     */
    private boolean checkGlobalElementRight(Set<String> userTags, Set<String> parAccessControlTags, boolean readRight) {
        if (userTags.contains(readRight ? SystemRights.PAR_R_ALL.name() : SystemRights.PAR_W_ALL.name())) return true;
        if (parAccessControlTags == null || parAccessControlTags.isEmpty()) {
            //they don't have any accessControlTags, so they should have basic PAR_R or PAR_W right
            return userTags.contains(readRight ? SystemRights.PAR_R.name() : SystemRights.PAR_W.name());
        } else {
            if (readRight) {
                //user should have at least one of the parameter (element) tags
                for (String tag : parAccessControlTags) {
                    if (userTags.contains(tag)) {
                        return true;
                    }
                }
                return false;
            } else {
                //only user with equal or more accessControlTags than of parameter has a right
                return userTags.containsAll(parAccessControlTags);
            }
        }
    }

    /**
     * Elements bound to a profile. The profile right comes first; after that, an element with no
     * tags is open without any basic PAR_R or PAR_W right, and an element with tags uses the same
     * any-one-for-read, all-for-write rule.
     */
    private boolean checkProfileElementRight(Set<String> userTags, String userLogin, String profileCode, Set<String> parAccessControlTags, boolean readRight) {
        if (userTags.contains(readRight ? SystemRights.PAR_R_ALL.name() : SystemRights.PAR_W_ALL.name())) return true;
        // Profile rights come from the domain rights, which are separate from the category rights
        // held in userTags.
        boolean hasProfileRight = readRight ? hasProfileReadRight(userLogin, profileCode) :
                hasProfileWriteRight(userLogin, profileCode);
        // A missing profile right denies access even when the user holds every tag code of the
        // element.
        if (!hasProfileRight) {
            return false;
        }
        if (parAccessControlTags == null || parAccessControlTags.isEmpty()) {
            //they don't have any accessControlTags, so user has access
            return true;
        } else {
            if (readRight) {
                //user should have at least one of the parameter (element) tags
                for (String tag : parAccessControlTags) {
                    if (userTags.contains(tag)) {
                        return true;
                    }
                }
                return false;
            } else {
                //only user with equal or more accessControlTags than of parameter has a right
                return userTags.containsAll(parAccessControlTags);
            }
        }
    }

    //methods to get user data

    private Set<String> getUserAllWriteTags(String userLogin) {
        // Despite its name, getCurrentUserTags resolves the given login and falls back to the
        // current user only when the login is null.
        return getCurrentUserTags(userLogin, true);
    }

    private Set<String> getUserAllReadTags(String userLogin) {
        return getCurrentUserTags(userLogin, false);
    }

    @Override
    public Set<String> getCurrentUserAllWriteTags() {
        // The cast picks the String overload of getCurrentUserTags instead of the UserCacheEntry
        // overload, since a bare null would be ambiguous between the two.
        return getCurrentUserTags((String) null, true);
    }

    private boolean hasProfileReadRight(String userLogin, String profileCode) {
        Set<String> rights = getUserProfileRights(userLogin,false);
        // The code is PROD_R_ followed by the profile code, so profile P1 needs PROD_R_P1 unless
        // the user has PROD_R_ALL.
        return rights.contains(SystemRights.PROD_R_ALL.name())
                || rights.contains("PROD_R_" + profileCode);
    }

    private boolean hasProfileWriteRight(String userLogin, String profileCode) {
        Set<String> rights = getUserProfileRights(userLogin,true);
        // Same pattern for writing: PROD_W_ALL, or PROD_W_ followed by the profile code.
        return rights.contains(SystemRights.PROD_W_ALL.name())
                || rights.contains("PROD_W_" + profileCode);
    }

    private Set<String> getUserProfileRights(String userLogin, boolean write){
        UserCacheEntry cachedData;
        if (userLogin == null) {
            cachedData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        } else {
            cachedData = userCache.getUserCacheEntry(userLogin);
        }
        // A user missing from the cache gets an empty set, so every profile right check fails.
        if (cachedData == null) return Collections.emptySet();
        return write ? cachedData.getDomainWriteRights() : cachedData.getDomainReadRights();
    }

    private Set<String> getCurrentUserAllReadTags() {
        return getCurrentUserTags((String) null, false);
    }

    private Set<String> getCurrentUserTags(String userLogin, boolean write) {
        UserCacheEntry userCacheData;
        if (userLogin == null) {
            // A null login is resolved through LoginHelper to the name of the current user.
            userCacheData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        } else {
            userCacheData = userCache.getUserCacheEntry(userLogin);
        }
        return getCurrentUserTags(userCacheData, write);
    }

    private Set<String> getCurrentUserTags(UserCacheEntry userCacheEntry, boolean write) {
        if (userCacheEntry == null) {
            return Collections.emptySet();
        }
        if (write) {
            return userCacheEntry.getCategoryWriteRights();
        } else {
            return userCacheEntry.getCategoryReadRights();
        }
    }

    /**
     * Checks write rights for rule elements. Unlike checkParWriteRight, it allows a null list, and
     * it allows a list without access-control tags even when the user lacks PAR_W.
     */
    @Override
    public boolean checkRuleElementACTagWriteRight(Collection<TagDto> tags) {
        Set<String> userTags = getCurrentUserAllWriteTags();
        // The bypass is checked before the null check, so both orders give true for a PAR_W_ALL
        // holder.
        if (userTags.contains(SystemRights.PAR_W_ALL.name())) return true;
        if (tags == null) return true;
        //compute accessControlTags
        Set<String> accessControlTags = new HashSet<>();
        for (TagDto tag : tags) {
            if (tag.isAccessControl()) {
                // The category code here is built from the prefix's name() plus the upper-cased
                // tag name.
                accessControlTags.add(SystemRights.PAR_W_CAT_.name() + tag.getName().toUpperCase());
            }
        }
        if (accessControlTags.isEmpty()) {
            return true;
        }
        //only user with equal or more accessControlTags than of parameter has a write right
        return userTags.containsAll(accessControlTags);
    }

    @Override
    public boolean checkDomainElementWriteRight(List<TagDto> tagDtoList) {
        // Domain elements reuse the parameter write rule on their tag list, so a null list is
        // denied.
        return checkParWriteRight(getCurrentUserAllWriteTags(), tagDtoList);
    }

    @Override
    public boolean checkDomainElementReadRight(DomainElementDto domainElementDto) {
        if (domainElementDto == null) return false;
        // Uses the global any-one-tag read rule and ignores profile rights, since no profile code
        // is passed.
        return checkGlobalElementRight(getCurrentUserAllReadTags(), domainElementDto.getReadAccessControlTags(), true);
    }

    @Override
    public boolean checkDomainElementReadRight(Collection<TagDto> tags) {
        // This overload uses the all-tags rule of the TagDto route, unlike the any-one-tag rule of
        // the element overload above.
        return checkParReadRight(getCurrentUserAllReadTags(), tags);
    }

}
