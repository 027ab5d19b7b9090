/*
 * Fixed Spring Security Authentication for the scheduler user. Its name and principal are the
 * SCHEDULER_USER string, its only authority is ROLE_SYSTEM and its credentials and details are
 * null. It always reports itself authenticated.
 */
package io.oblevik.core.mp.service.job.security;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Authentication of the internal scheduler: scheduled jobs run as this system user when no user
 * is logged in.
 */
public class ScheduleJobAuthentication implements Authentication {

    public static final String SCHEDULER_USER = "scheduler";
    /**
     * A single list shared by every instance; List.of makes it unmodifiable, so callers cannot add
     * authorities to it.
     */
    private static final List<GrantedAuthority> AUTHORITIES = List.of(new SimpleGrantedAuthority("ROLE_SYSTEM"));

    @Override
    public String getName() {
        return SCHEDULER_USER;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return AUTHORITIES;
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return SCHEDULER_USER;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    /**
     * Throws for any argument, including true, so isAuthenticated keeps returning true for the
     * object's whole life.
     */
    @Override
    public void setAuthenticated(boolean isAuthenticated) {
        throw new IllegalArgumentException("the scheduler authentication is always authenticated");
    }

    @Override
    public String toString() {
        return "ScheduleJobAuthentication[" + SCHEDULER_USER + "]";
    }
}
