/*
 * Covers login through a DaoAuthenticationProvider built on the inherited userDetailsService, and
 * the handing of a security context to another thread and to scheduled work through
 * SecurityHelper. The first test checks accepted and rejected passwords, the authorities granted,
 * an unknown login and a blocked user. The second captures the current context and installs it on
 * a pool thread, resetting it afterwards in a finally block, then switches to the scheduler
 * context and resets that too.
 */
package io.oblevik.jobs.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.security.MppUserDetails;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.SecurityHelper;
import io.oblevik.jobs.imports.ExcelJobSupport;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * U3: the user-details bean behind the login form, and the security context carried into other
 * threads and scheduled work.
 */
class SignInJobTest extends ExcelJobSupport {

    @Test
    void loginChecksTheStoredPasswordAndGivesRoleAndRightAuthorities() {
        signIn("sign-admin", null);
        // The provider wraps the same user-details bean the login form uses, so authenticate()
        // checks the stored password of the user that signIn created.
        DaoAuthenticationProvider login = new DaoAuthenticationProvider(userDetailsService);

        Authentication ok = login.authenticate(UsernamePasswordAuthenticationToken.unauthenticated("sign-admin", "secret"));

        assertThat(ok.isAuthenticated()).isTrue();
        assertThat(ok.getPrincipal()).isInstanceOf(MppUserDetails.class);
        // The authorities include the role, prefixed with ROLE_, as well as right codes such as
        // PAR_W_ALL and PROD_R_ALL.
        assertThat(ok.getAuthorities()).extracting(Object::toString).contains("ROLE_ADMIN", "PAR_W_ALL", "PROD_R_ALL");
        assertThatThrownBy(() -> login.authenticate(UsernamePasswordAuthenticationToken.unauthenticated("sign-admin", "wrong")))
                .isInstanceOf(BadCredentialsException.class);
        // Asking the user-details bean for an unknown login throws UsernameNotFoundException
        // directly.
        assertThatThrownBy(() -> userDetailsService.loadUserByUsername("nobody-" + unique("x")))
                .isInstanceOf(UsernameNotFoundException.class);

        String blocked = unique("blocked");
        SystemUser user = new SystemUser();
        user.setLogin(blocked);
        user.setPassword("secret");
        user.setStatus(UserStatus.BLOCKED);
        user.setRoles(Set.of(roleManagementService.getRoleByCode("USER")));
        userManagementService.add(user, true);
        // The blocked user gives the correct password and is still refused with LockedException,
        // so the user's status is checked during authentication.
        assertThatThrownBy(() -> login.authenticate(UsernamePasswordAuthenticationToken.unauthenticated(blocked, "secret")))
                .isInstanceOf(LockedException.class);
    }

    @Test
    void contextTravelsToAnotherThreadAndSchedulerHasItsOwn() throws Exception {
        signIn("sign-admin", "SIGNP");
        // Captures the context of the current thread so it can be installed on another thread.
        SecurityContext captured = SecurityHelper.getSecurityContext();

        String seenElsewhere = CompletableFuture.supplyAsync(() -> {
            // Installs the captured context on the pool thread before reading the user name and
            // profile code. The finally block resets it so the pool thread does not keep it for
            // later tasks.
            SecurityHelper.setSecurityContext(captured);
            try {
                return LoginHelper.getCurrentUserName() + "/" + LoginHelper.getCurrentProfileCode();
            } finally {
                SecurityHelper.resetSecurityContext();
            }
        }).get();
        assertThat(seenElsewhere).isEqualTo("sign-admin/SIGNP");

        // The scheduler context reports the user "scheduler" with no profile code. After a reset,
        // the current user name is null.
        SecurityHelper.setSchedulerContext();
        assertThat(LoginHelper.getCurrentUserName()).isEqualTo("scheduler");
        assertThat(LoginHelper.getCurrentProfileCode()).isNull();
        SecurityHelper.resetSecurityContext();
        assertThat(LoginHelper.getCurrentUserName()).isNull();
    }
}
