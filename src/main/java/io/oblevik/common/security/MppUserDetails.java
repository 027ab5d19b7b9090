package io.oblevik.common.security;

import io.oblevik.common.security.cache.UserCacheEntry;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Principal of an authenticated user: the user, its rights as cached when it was built, and the
 * profile it currently works in.
 */
@Getter
public class MppUserDetails implements UserDetails {

    private final SystemUser user;
    private final UserCacheEntry cacheEntry;

    /**
     * Chosen by the client of the session; LoginHelper.getCurrentProfileCode() reads it.
     */
    @Setter
    private volatile String currentProfileCode;

    private MppUserDetails(SystemUser user, UserCacheEntry cacheEntry) {
        this.user = user;
        this.cacheEntry = cacheEntry == null ? new UserCacheEntry() : cacheEntry;
    }

    public static MppUserDetails createMppUserDetails(SystemUser user, UserCacheEntry cacheEntry) {
        return new MppUserDetails(user, cacheEntry);
    }

    /**
     * ROLE_&lt;code&gt; for each role, plus every right code.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        List<GrantedAuthority> authorities = new ArrayList<>();
        user.getRoles().forEach(role -> authorities.add(new SimpleGrantedAuthority("ROLE_" + role.getCode())));
        cacheEntry.getCategoryReadRights().forEach(code -> authorities.add(new SimpleGrantedAuthority(code)));
        cacheEntry.getCategoryWriteRights().forEach(code -> authorities.add(new SimpleGrantedAuthority(code)));
        cacheEntry.getDomainReadRights().forEach(code -> authorities.add(new SimpleGrantedAuthority(code)));
        cacheEntry.getDomainWriteRights().forEach(code -> authorities.add(new SimpleGrantedAuthority(code)));
        return authorities;
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getLogin();
    }

    @Override
    public boolean isAccountNonLocked() {
        return user.getStatus() != UserStatus.BLOCKED;
    }

    /**
     * A user built without a status (e.g. the owner of a background job) counts as enabled.
     */
    @Override
    public boolean isEnabled() {
        return user.getStatus() == null || user.getStatus() == UserStatus.ACTIVE;
    }

    @Override
    public String toString() {
        return "MppUserDetails[" + user.getLogin() + "]";
    }
}
