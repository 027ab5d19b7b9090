package io.oblevik.common.security;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.domain.SystemRights;
import io.oblevik.common.utils.LoginHelper;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Profile rights of the current user: read is PROD_R_ALL or PROD_R_&lt;profile&gt;, write is PROD_W_ALL or
 * PROD_W_&lt;profile&gt;. A user missing from the users cache has no rights.
 */
@Service
@RequiredArgsConstructor
public class AccessByProfileService {

    private final UsersCacheManager userCache;

    public boolean isNoReadRight(String profileCode) {
        UserCacheEntry entry = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        return entry == null
                || !(entry.getDomainReadRights().contains(SystemRights.PROD_R_ALL.name())
                || entry.getDomainReadRights().contains(SystemRights.PROD_R_.name() + profileCode));
    }

    public boolean isWriteRight(String profileCode) {
        UserCacheEntry entry = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        return entry != null
                && (entry.getDomainWriteRights().contains(SystemRights.PROD_W_ALL.name())
                || entry.getDomainWriteRights().contains(SystemRights.PROD_W_.name() + profileCode));
    }
}
