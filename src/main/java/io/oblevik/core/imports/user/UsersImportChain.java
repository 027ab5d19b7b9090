/*
 * Sends each imported user through an ordered list of elements and stops at the first element that
 * consumes it. It then reports statuses and counts per element. Predicates.or tests the elements
 * in list order and stops at the first that returns true. An element's apply returns true when its
 * process returns null, and it records the user as consumed. The tail element consumes everything,
 * so each processed user is counted by exactly one element.
 */
package io.oblevik.core.imports.user;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.imports.ImportStatus.FileImportStatus;
import io.oblevik.core.imports.user.RemoveDuplicatesElement.RemoveDuplicateEmails;
import io.oblevik.core.imports.user.RemoveDuplicatesElement.RemoveDuplicateLogins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsersImportChain {

    private final RemoveDuplicateLogins duplicateLogins;
    private final RemoveDuplicateEmails duplicateEmails;
    private final UsedEmailsCheck emailsCheck;
    private final NewUsersImporter newUsers;
    private final ModifiedUsersImporter modifiedUsers;
    private final UserImportChainElement unchangedUsers;

    private final List<UserImportChainElement> chainList;
    private final Predicate<SystemUser> chainPredicate;

    public UsersImportChain(UserManagementService userService) {
        duplicateLogins = new RemoveDuplicateLogins();
        duplicateEmails = new RemoveDuplicateEmails();
        // The persisted user list is read once here, so the email check compares against the users
        // that existed when the chain was built.
        emailsCheck = new UsedEmailsCheck(userService.getUsers());
        newUsers = new NewUsersImporter(userService);
        modifiedUsers = new ModifiedUsersImporter(userService);
        // Any user that no earlier element consumes ends here and is counted as unchanged.
        unchangedUsers = UserImportChainElement.newAlwaysConsumes();

        // order is significant
        chainList = Lists.newArrayList(
                duplicateLogins,
                duplicateEmails,
                emailsCheck,
                newUsers,
                modifiedUsers,
                unchangedUsers);

        // Because evaluation stops at the first true, a user rejected by a check never reaches the
        // importers. Moving an importer ahead of a check would let it see users that check
        // rejects.
        chainPredicate = Predicates.or(chainList);
    }

    public void processNext(SystemUser user) {
        // The boolean is ignored. The outcome is kept in the consuming element's list.
        chainPredicate.apply(user);
    }

    public List<FileImportStatus> getAllStatuses() {
        List<FileImportStatus> ret = new ArrayList<>();

        // Statuses come out in chain order, duplicate-login errors first.
        for (UserImportChainElement c : chainList)
            ret.addAll(c.getImportResults());

        return ret;
    }

    public int getRejectedCount() {
        // Sum of the three checks. Together with the new, modified and unchanged counts, it equals
        // the number of users processed.
        return duplicateLogins.getConsumedCount() +
                duplicateEmails.getConsumedCount() +
                emailsCheck.getConsumedCount();
    }

    public int getNewUsersCount() {
        return newUsers.getConsumedCount();
    }

    public int getModifiedUsersCount() {
        return modifiedUsers.getConsumedCount();
    }

    public int getUnchangedUsersCount() {
        return unchangedUsers.getConsumedCount();
    }

    /**
     * Iteration order matters, because the duplicate checks keep the first user with a value and
     * reject the later ones.
     */
    public void importUsers(Iterable<SystemUser> systemUsers) {
        for (SystemUser u : systemUsers) {
            processNext(u);
        }
    }

    public static abstract class UserImportChainElement implements Predicate<SystemUser> {

        public static UserImportChainElement newAlwaysConsumes() {
            return new UserImportChainElement() {
                @Override
                public SystemUser process(SystemUser input) {
                    return null;
                }
            };
        }

        // this is empty normally, otherwise it contains entries describing why and which users were rejected
        private final List<FileImportStatus> importResults = new ArrayList<>();

        /**
         * Holds each input whose process returned null, in arrival order, so the consumed user
         * stays available even though process returned nothing.
         */
        private final List<SystemUser> consumedUsers = new ArrayList<>();

        // when element is chain tail
        public List<SystemUser> getConsumedUsers() {
            return Collections.unmodifiableList(consumedUsers);
        }

        public int getConsumedCount() {
            return consumedUsers.size();
        }

        // intermediate link result processing
        public List<FileImportStatus> getImportResults() {
            // Returns the internal list itself, whereas getConsumedUsers wraps its list as
            // unmodifiable.
            return importResults;
        }

        // returns null as indicator of consumed
        protected abstract SystemUser process(SystemUser input);

        // to be called from subclass if necessary
        protected final void appendResult(FileImportStatus fis) {
            importResults.add(fis);
        }

        // this means we can return null but keep source data in consumed list
        @Override
        public final boolean apply(SystemUser input) {
            // Only null versus non-null matters. A non-null object returned by process is dropped,
            // and the next element receives the original input.
            boolean wasConsumed = (process(input) == null);
            if (wasConsumed) {
                consumedUsers.add(input);
            }
            return wasConsumed;
        }
    }
}
