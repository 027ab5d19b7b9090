package io.oblevik.common.security;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Makes sure the fixed rights and the default roles exist once the root context has started. No
 * user is ever created here.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SecurityDataInitializer {

    private final SystemRightService rightService;

    @EventListener
    public void onContextRefreshed(ContextRefreshedEvent event) {
        if (event.getApplicationContext().getParent() != null) {
            return;
        }
        try {
            rightService.ensureBaseRightsAndRoles();
        } catch (RuntimeException e) {
            log.error("creating the base rights and roles failed", e);
        }
    }
}
