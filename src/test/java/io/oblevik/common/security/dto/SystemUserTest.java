/*
 * Checks SystemUser.nothingChanged, which compares a stored user with an incoming one field by
 * field.
 */
package io.oblevik.common.security.dto;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.security.domain.UserStatus;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SystemUserTest {

    /**
     * Login, names and password are fixed, so each case differs only in email, status or role
     * codes.
     */
    private static SystemUser user(String email, UserStatus status, String... roles) {
        SystemUser user = new SystemUser();
        user.setLogin("anna");
        user.setFirstName("Anna");
        user.setLastName("Nowak");
        user.setEmail(email);
        user.setPassword("{bcrypt}hash");
        user.setStatus(status);
        Set<SystemRole> set = new HashSet<>();
        for (String code : roles) {
            set.add(new SystemRole(code, null));
        }
        user.setRoles(set);
        return user;
    }

    @Test
    void nothingChangedComparesEveryFieldButTheIdAndTreatsEmptyTextAsMissing() {
        SystemUser stored = user(null, UserStatus.ACTIVE, "ADMIN", "USER");
        // The id is set only on the stored side, and the first case still expects no change, so
        // the id is left out of the comparison.
        stored.setId(7);

        // A null and an empty email are expected to count as equal, and role order does not matter
        // because roles are held in a set.
        assertThat(stored.nothingChanged(user("", UserStatus.ACTIVE, "USER", "ADMIN"))).isTrue();
        assertThat(stored.nothingChanged(user("a@b.c", UserStatus.ACTIVE, "ADMIN", "USER"))).isFalse();
        assertThat(stored.nothingChanged(user(null, UserStatus.BLOCKED, "ADMIN", "USER"))).isFalse();
        assertThat(stored.nothingChanged(user(null, UserStatus.ACTIVE, "ADMIN"))).isFalse();
        // A null incoming user is expected to count as a change.
        assertThat(stored.nothingChanged(null)).isFalse();
    }
}
