package io.oblevik;

import io.oblevik.common.security.MppUserDetails;
import io.oblevik.common.security.OblevikUserDetailsService;
import io.oblevik.common.security.SystemRoleManagementService;
import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;
import io.oblevik.core.mp.service.domain.DomainProfileService;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base of the job tests: one application context on the in-memory database, shared by all of them,
 * and a signed-in administrator working in a profile. Each test uses its own codes.
 */
@SpringBootTest
public abstract class JobTestSupport {

    @Autowired
    protected UserManagementService userManagementService;
    @Autowired
    protected SystemRoleManagementService roleManagementService;
    @Autowired
    protected OblevikUserDetailsService userDetailsService;
    @Autowired
    protected DomainProfileService profileService;

    /**
     * Signs in the given login with the ADMIN role (created on first use), working in the given
     * profile (created on first use).
     */
    protected MppUserDetails signIn(String login, String profileCode) {
        if (userManagementService.getUserByLoginCommonData(login).isEmpty()) {
            SystemUser user = new SystemUser();
            user.setLogin(login);
            user.setPassword("secret");
            user.setStatus(UserStatus.ACTIVE);
            user.setRoles(Set.of(roleManagementService.getRoleByCode("ADMIN")));
            userManagementService.add(user, true);
        }
        if (profileCode != null && !profileService.exists(profileCode)) {
            profileService.save(new DomainProfileDto(profileCode, profileCode, 0));
        }
        MppUserDetails details = (MppUserDetails) userDetailsService.loadUserByUsername(login);
        details.setCurrentProfileCode(profileCode);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
        return details;
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }
}
