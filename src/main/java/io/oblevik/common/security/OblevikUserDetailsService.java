package io.oblevik.common.security;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.cache.UsersCacheManager;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.mapper.SystemUserMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Spring Security user-details service over the stored users. Registered as a bean by the core
 * configuration, so the class carries no stereotype annotation.
 */
@Slf4j
public class OblevikUserDetailsService implements UserDetailsService {

    private final UserManagementDao usersManagementDao;
    private final UsersCacheManager userCache;
    private final SystemUserMapper userMapper;

    public OblevikUserDetailsService(UserManagementDao usersManagementDao, UsersCacheManager userCache, SystemUserMapper userMapper) {
        this.usersManagementDao = usersManagementDao;
        this.userCache = userCache;
        this.userMapper = userMapper;
    }

    /**
     * The rights come from the users cache; a user missing there (not active) gets the rights of its
     * stored roles, and Spring Security refuses it through isEnabled/isAccountNonLocked.
     */
    @Override
    public UserDetails loadUserByUsername(String username) {
        SystemUserJPA entity = usersManagementDao.findWithRightsByLogin(username)
                .orElseThrow(() -> new UsernameNotFoundException("User not found: " + username));
        UserCacheEntry entry = userCache.getUserCacheEntry(entity.getLogin());
        if (entry == null) {
            entry = userMapper.toCacheEntry(entity);
        }
        log.debug("loaded user {}", entity.getLogin());
        return MppUserDetails.createMppUserDetails(userMapper.toDto(entity), entry);
    }
}
