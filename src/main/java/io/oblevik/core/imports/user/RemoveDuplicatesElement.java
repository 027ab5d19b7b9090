/*
 * Removes users whose login or email repeats a value seen earlier in the same import. Each user
 * with that value is checked against the first user that had it. process stores the first user for
 * each value in firstOccurrences and every later one in rejectedDuplicates. It returns null for a
 * later user, so the chain counts that user as consumed here and stops. Once all users have
 * passed, getImportResults turns each repeated value into one validation error naming the kept
 * user. Both maps only grow, so they hold state for every call on the instance.
 */
package io.oblevik.core.imports.user;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.core.imports.ImportStatus.FileImportStatus;
import io.oblevik.core.imports.ImportStatus.FileImportStatus.Phase;
import io.oblevik.core.imports.ImportStatus.FileImportStatus.Status;
import io.oblevik.core.imports.user.UsersImportChain.UserImportChainElement;
import io.oblevik.core.utils.DuplicatesFinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class RemoveDuplicatesElement<PROPT> extends UserImportChainElement {

    private final String property;
    /**
     * The kept user for each value. Lookups here decide rejection and supply the user named in the
     * error message.
     */
    private Map<PROPT, SystemUser> firstOccurrences = new HashMap<>();
    /**
     * ArrayListMultimap keeps every rejected user under its value in arrival order. The kept first
     * user is never stored here.
     */
    private Multimap<PROPT, SystemUser> rejectedDuplicates = ArrayListMultimap.create();

    protected RemoveDuplicatesElement(String property) {
        this.property = property;
    }

    @Override
    // returns null as indicator of consumed
    protected SystemUser process(SystemUser input) {
        // The value is a HashMap key, so equals and hashCode decide what counts as a duplicate.
        // Users lacking the property conflict with nothing, so they are passed on unchecked.
        PROPT propertyValue = DuplicatesFinder.getValue(input, property);
        if (isAbsent(propertyValue)) {
            return input;
        }
        // Example: logins a, b, a, a. The first "a" is kept. The third and fourth users land in
        // rejectedDuplicates, so "a" maps to two users there.
        if (firstOccurrences.containsKey(propertyValue)) {
            rejectedDuplicates.put(propertyValue, input);
            return null;
        }

        firstOccurrences.put(propertyValue, input);
        return input;
    }

    @Override
    public List<FileImportStatus> getImportResults() {
        // asMap groups the multimap per value, so each repeated value gives one status, not one
        // per rejected user.
        Iterable<FileImportStatus> ret = rejectedDuplicates.asMap().entrySet().stream()
                .map(this::mapToImportStatus)
                .collect(Collectors.toList());

        return Lists.newArrayList(ret);
    }

    private FileImportStatus mapToImportStatus(Map.Entry<PROPT,
            Collection<SystemUser>> input) {
        PROPT key = input.getKey();
        // A value only reaches rejectedDuplicates after it was put in firstOccurrences, so this
        // lookup finds the kept user.
        SystemUser firstOccurrence = firstOccurrences.get(key);
        // Counts only the rejected copies. For a, b, a, a this is 2, not 3.
        int duplicatesCount = input.getValue().size();

        return new FileImportStatus(
                message("settings.users.export.usersSheet"),
                getResultMessage(key, firstOccurrence, duplicatesCount),
                false,
                Phase.VALIDATION,
                Status.ERROR);
    }

    /**
     * True for a value that stands for a missing property and so conflicts with nothing.
     */
    protected boolean isAbsent(PROPT propertyValue) {
        // By default only null is absent, so an empty string is treated as a real value.
        return propertyValue == null;
    }

    protected abstract String getResultMessage(PROPT uniqueProperty,
                                               SystemUser firstOccurrence,
                                               int duplicatesCount);

    public static class RemoveDuplicateLogins extends RemoveDuplicatesElement<String> {

        public RemoveDuplicateLogins() {
            // The name is passed to DuplicatesFinder.getValue to read the login from each user.
            super("login");
        }

        @Override
        protected String getResultMessage(String duplicatedLogin,
                                          SystemUser firstOccurrence,
                                          int duplicatesCount) {
            // Arguments follow the message's order: repeated value, kept user, count of rejected
            // copies.
            return message("settings.users.import.loginDuplicates",
                    new Object[] { duplicatedLogin, firstOccurrence, duplicatesCount });
        }
    }

    public static class RemoveDuplicateEmails extends RemoveDuplicatesElement<String> {

        public RemoveDuplicateEmails() {
            super("email");
        }

        /**
         * Whitespace-only emails also count as absent, so any number of users with blank emails
         * pass this element.
         */
        @Override
        protected boolean isAbsent(String email) {
            // The sheet gives "" for an empty email cell, and a blank email is stored as null.
            return StringUtils.isBlank(email);
        }

        @Override
        protected String getResultMessage(String duplicatedEmail,
                                          SystemUser firstOccurrence,
                                          int duplicatesCount) {
            return message("settings.users.import.emailDuplicates",
                    new Object[] { duplicatedEmail, firstOccurrence, duplicatesCount });
        }
    }
}
