/*
 * Static helpers that set, clear and read the Spring Security context through the current strategy
 * of SecurityContextHolder, so later readers of the holder see what was set here.
 * setSchedulerContext installs a context that reports a ScheduleJobAuthentication, and
 * resetSecurityContext clears it again.
 */
package io.oblevik.core;

import io.oblevik.core.mp.service.job.security.ScheduleJobAuthentication;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public final class SecurityHelper {

    /**
     * Throwing here stops instantiation, even through reflection.
     */
    private SecurityHelper() {
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    public static void setSecurityContext(SecurityContext sc) {
        SecurityContextHolder.getContextHolderStrategy().setContext(sc);
    }

    public static void resetSecurityContext() {
        SecurityContextHolder.getContextHolderStrategy().clearContext();
    }

    public static SecurityContext getSecurityContext() {
        SecurityContext sc = null;
        if (SecurityContextHolder.getContextHolderStrategy() != null) {
            sc = SecurityContextHolder.getContextHolderStrategy().getContext();
        }
        return sc;
    }

    public static void setSchedulerContext() {
        // Each getAuthentication call builds a new ScheduleJobAuthentication, and
        // setAuthentication discards its argument, so this context's authentication cannot be
        // changed in place.
        setSecurityContext(new SecurityContext() {
            @Override
            public Authentication getAuthentication() {
                return new ScheduleJobAuthentication();
            }

            @Override
            public void setAuthentication(Authentication authentication) {

            }
        });
    }
}
