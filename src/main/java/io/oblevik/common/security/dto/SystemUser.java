package io.oblevik.common.security.dto;

import io.oblevik.common.security.domain.UserStatus;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A user as seen outside the store. password holds the stored (encoded) value; roles is never null.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "password")
public class SystemUser {

    private Integer id;
    private String login;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private UserStatus status;
    private Set<SystemRole> roles = new HashSet<>();

    public void setRoles(Set<SystemRole> roles) {
        this.roles = roles == null ? new HashSet<>() : roles;
    }

    /**
     * True when login, names, email, password, status and role codes are all equal (the id is not
     * compared; an empty text equals a missing one, as an empty spreadsheet cell reads as "").
     */
    public boolean nothingChanged(SystemUser other) {
        return other != null
                && same(login, other.login)
                && same(firstName, other.firstName)
                && same(lastName, other.lastName)
                && same(email, other.email)
                && same(password, other.password)
                && status == other.status
                && Objects.equals(roles, other.roles);
    }

    private static boolean same(String a, String b) {
        return Objects.equals(a == null || a.isEmpty() ? null : a, b == null || b.isEmpty() ? null : b);
    }
}
