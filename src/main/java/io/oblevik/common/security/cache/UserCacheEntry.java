package io.oblevik.common.security.cache;

import io.oblevik.common.security.domain.SystemRights;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.ToString;

/**
 * The right codes of one user, split into category (tag) rights and domain (profile) rights, each
 * for read and write. The sets are read-only; a new entry is empty.
 */
@ToString
public class UserCacheEntry {

    private final Set<String> categoryReadRights;
    private final Set<String> categoryWriteRights;
    private final Set<String> domainReadRights;
    private final Set<String> domainWriteRights;

    public UserCacheEntry() {
        this(Collections.emptySet());
    }

    /**
     * Sorts the codes: PAR_R* to category read, PAR_W* to category write, PROD_R_* to domain read,
     * PROD_W_* to domain write; other codes are ignored.
     */
    public UserCacheEntry(Collection<String> rightCodes) {
        Set<String> categoryRead = new HashSet<>();
        Set<String> categoryWrite = new HashSet<>();
        Set<String> domainRead = new HashSet<>();
        Set<String> domainWrite = new HashSet<>();
        for (String code : rightCodes) {
            if (code == null) {
                continue;
            }
            if (code.equals(SystemRights.PAR_R.name()) || code.startsWith(SystemRights.PAR_R.name() + "_")) {
                categoryRead.add(code);
            } else if (code.equals(SystemRights.PAR_W.name()) || code.startsWith(SystemRights.PAR_W.name() + "_")) {
                categoryWrite.add(code);
            } else if (code.startsWith(SystemRights.PROD_R_.name())) {
                domainRead.add(code);
            } else if (code.startsWith(SystemRights.PROD_W_.name())) {
                domainWrite.add(code);
            }
        }
        this.categoryReadRights = Collections.unmodifiableSet(categoryRead);
        this.categoryWriteRights = Collections.unmodifiableSet(categoryWrite);
        this.domainReadRights = Collections.unmodifiableSet(domainRead);
        this.domainWriteRights = Collections.unmodifiableSet(domainWrite);
    }

    public Set<String> getCategoryReadRights() {
        return categoryReadRights;
    }

    public Set<String> getCategoryWriteRights() {
        return categoryWriteRights;
    }

    public Set<String> getDomainReadRights() {
        return domainReadRights;
    }

    public Set<String> getDomainWriteRights() {
        return domainWriteRights;
    }
}
