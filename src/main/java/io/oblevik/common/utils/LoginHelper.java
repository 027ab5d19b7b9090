package io.oblevik.common.utils;

import io.oblevik.common.security.MppUserDetails;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reads the current user from the Spring security context of this thread.
 */
public final class LoginHelper {

    private LoginHelper() {
    }

    /**
     * The login of the authenticated user (from MppUserDetails, any UserDetails, or the name of the
     * authentication, e.g. the scheduler's); null when nobody is logged in or the user is anonymous.
     */
    public static String getCurrentUserName() {
        Authentication authentication = currentAuthentication();
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }
        if (authentication.getPrincipal() instanceof MppUserDetails details) {
            return details.getUsername();
        }
        return authentication.getName();
    }

    /**
     * The profile the current user works in, as held by its MppUserDetails; null for any other
     * principal or when none was chosen.
     */
    public static String getCurrentProfileCode() {
        Authentication authentication = currentAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof MppUserDetails details) {
            return details.getCurrentProfileCode();
        }
        return null;
    }

    private static Authentication currentAuthentication() {
        SecurityContext context = SecurityContextHolder.getContext();
        return context == null ? null : context.getAuthentication();
    }
}
