/*
 * Checks that DuplicatesFinder.getValue reads a named bean property through its getter. It returns
 * null for a null property value or a null bean, and throws a Spring BeansException for a property
 * that has no getter.
 */
package io.oblevik.core.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeansException;

class DuplicatesFinderTest {

    /**
     * The class is public and static with public getters, so bean introspection can find the login
     * and email properties.
     */
    public static class User {
        private final String login;
        private final String email;

        public User(String login, String email) {
            this.login = login;
            this.email = email;
        }

        public String getLogin() {
            return login;
        }

        public String getEmail() {
            return email;
        }
    }

    @Test
    void readsTheNamedPropertyThroughItsGetter() {
        User user = new User("jdoe", null);

        // The generic return type is inferred from the variable it is assigned to.
        String login = DuplicatesFinder.getValue(user, "login");
        String email = DuplicatesFinder.getValue(user, "email");

        assertThat(login).isEqualTo("jdoe");
        assertThat(email).isNull();
        // Casting to Object fixes the generic return type, so assertThat resolves to one overload.
        assertThat((Object) DuplicatesFinder.getValue(null, "login")).isNull();
    }

    @Test
    void failsForAnUnknownProperty() {
        // User has no getPhone, so no property named phone exists.
        assertThatThrownBy(() -> DuplicatesFinder.getValue(new User("a", "b"), "phone")).isInstanceOf(BeansException.class);
    }
}
