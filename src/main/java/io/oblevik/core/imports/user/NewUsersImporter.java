/*
 * Chain element that adds users whose login is not among the stored users. Such users are saved
 * with add(input, false) and null is returned, while users with known logins are returned
 * unchanged.
 */
package io.oblevik.core.imports.user;

import com.google.common.collect.Lists;

import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.dto.SystemUser;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NewUsersImporter extends UsersImportChain.UserImportChainElement {

    private final UserManagementService userService;
    private final List<String> existingLogins;

    public NewUsersImporter(UserManagementService userService) {
        this.userService = userService;
        // Lists.transform gives a lazy view over the list fetched here, so contains maps and scans
        // every stored user on each call.
        this.existingLogins = Lists.transform(userService.getUsers(), SystemUser::getLogin);
    }

    @Override
    public SystemUser process(SystemUser input) {
        if (!existingLogins.contains(input.getLogin())) {
            log.info("saving user {}", input);
            userService.add(input, false);
            return null;
        }
        return input;
    }

}
