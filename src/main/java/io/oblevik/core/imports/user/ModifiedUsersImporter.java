/*
 * Chain element that updates users who already exist. Stored users are indexed by login once, at
 * construction. process looks up the incoming login, calls importUser and returns null when
 * nothingChanged reports a difference, and otherwise returns the input unchanged.
 */
package io.oblevik.core.imports.user;

import com.google.common.collect.Maps;

import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.dto.SystemUser;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifiedUsersImporter extends UsersImportChain.UserImportChainElement {

    private final Map<String, SystemUser> loginsToUsers;
    private final UserManagementService userService;

    public ModifiedUsersImporter(UserManagementService userService) {
        this.userService = userService;
        // Maps.uniqueIndex throws if two stored users share a login, and the index does not see
        // users added after construction.
        this.loginsToUsers = Maps.uniqueIndex(userService.getUsers(), SystemUser::getLogin);
    }

    @Override
    public SystemUser process(SystemUser input) {
        SystemUser persisted = loginsToUsers.get(input.getLogin());
        if (!persisted.nothingChanged(input)) {
            log.info("updating user {} to {}", persisted, input);
            userService.importUser(input);
            return null;
        }
        return input;
    }

}
