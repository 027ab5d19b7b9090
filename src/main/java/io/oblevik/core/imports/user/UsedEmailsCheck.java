package io.oblevik.core.imports.user;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.imports.ImportStatus.FileImportStatus;
import io.oblevik.core.imports.ImportStatus.FileImportStatus.Phase;
import io.oblevik.core.imports.ImportStatus.FileImportStatus.Status;
import io.oblevik.core.imports.user.UsersImportChain.UserImportChainElement;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Rejects an imported user whose email belongs to a persisted user with a different login. A match
 * with the same login is treated as that user itself and passed on.
 */
@Slf4j
public class UsedEmailsCheck extends UserImportChainElement {

    private final Map<String, String> persistedEmailsToLogins;

    public UsedEmailsCheck(List<SystemUser> persistedUsers) {
        ImmutableMap<String, SystemUser> emailsToUsers = createEmailsToUsersMapping(persistedUsers);
        // transformValues gives a view, so the login is read from the persisted user on every
        // lookup.
        persistedEmailsToLogins = Maps.transformValues(emailsToUsers, user -> user.getLogin());
    }

    private ImmutableMap<String, SystemUser> createEmailsToUsersMapping(List<SystemUser> persistedUsers) {
        // uniqueIndex throws on duplicate keys, so two persisted users sharing an email fail
        // construction. Users without email take no email, so several of them may exist.
        return Maps.uniqueIndex(persistedUsers.stream().filter(user -> StringUtils.isNotEmpty(user.getEmail())).iterator(),
                SystemUser::getEmail);
    }

    @Override
    // returns null as indicator of consumed
    public SystemUser process(SystemUser input) {
        String persistedLogin = persistedEmailsToLogins.get(input.getEmail());

        // if exists user with given email and his login is different - email is already in use
        if (persistedLogin != null && !persistedLogin.equals(input.getLogin())) {
            log.debug("Doubled email detected for user " + input);
            super.appendResult(new FileImportStatus(
                    message("settings.users.export.usersSheet"),
                    message("settings.users.import.emailAlreadyUsed",
                            new Object[] { input.getEmail(), input.getLogin(), persistedLogin }),
                    false,
                    Phase.VALIDATION,
                    Status.ERROR)
            );

            return null; // input thrown away
        }

        return input;
    }
}
