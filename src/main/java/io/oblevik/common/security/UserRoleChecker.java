package io.oblevik.common.security;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.utils.LoginHelper;

import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Static right checks for the current user, with the same rules as TagAccessService.
 */
public final class UserRoleChecker {

    private UserRoleChecker() {
    }

    /**
     * True when the current user holds PAR_W_ALL or the write right of the access-control tag
     * (PAR_W_CAT_ + upper-cased tag name).
     */
    public static boolean hasTagWriteRight(String tagName) {
        UserCacheEntry entry = currentUserEntry();
        if (entry == null || tagName == null) {
            return false;
        }
        Set<String> rights = entry.getCategoryWriteRights();
        return rights.contains(SystemRights.PAR_W_ALL.name())
                || rights.contains(SystemRights.PAR_W_CAT_.name() + tagName.toUpperCase());
    }

    /**
     * From the users cache when the context has one, else from the principal's own entry.
     */
    private static UserCacheEntry currentUserEntry() {
        UsersCacheManager cache = UsersCacheManager.current();
        if (cache != null) {
            return cache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof MppUserDetails details) {
            return details.getCacheEntry();
        }
        return null;
    }
}
