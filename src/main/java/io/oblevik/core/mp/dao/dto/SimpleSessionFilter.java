/*
 * Holds criteria for selecting work session elements: a fixed element type, an optional date range
 * and sets of users to include or exclude. It is built with the chainable with* methods, and
 * hasPlusUsers and hasMinusUsers tell whether a user set actually restricts anything.
 */
package io.oblevik.core.mp.dao.dto;

import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.utils.DateUtil;

import java.util.Date;
import java.util.Set;

import lombok.Getter;

@Getter
public class SimpleSessionFilter {
    /**
     * Set only in the constructor; every other criterion may stay null.
     */
    private final MpElementType type;
    private Date dateFrom;
    private Date dateTo;
    private Set<String> plusUsers;
    private Set<String> minusUsers;

    public SimpleSessionFilter(MpElementType type) {
        this.type = type;
    }

    public SimpleSessionFilter withDateFrom(Date date) {
        this.dateFrom = date;
        return this;
    }

    public SimpleSessionFilter withDateTo(Date date) {
        this.dateTo = date;
        return this;
    }

    public SimpleSessionFilter withPlusUsers(Set<String> users) {
        this.plusUsers = users;
        return this;
    }

    public SimpleSessionFilter withMinusUsers(Set<String> users) {
        this.minusUsers = users;
        return this;
    }

    public boolean hasPlusUsers() {
        // Null and empty sets both count as no user restriction.
        return plusUsers != null && !plusUsers.isEmpty();
    }

    public boolean hasMinusUsers() {
        return minusUsers != null && !minusUsers.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SessionFilter[");
        sb.append("type=").append(type);
        sb.append(", d1=").append(DateUtil.printTimestamp(dateFrom));
        sb.append(", d2=").append(DateUtil.printTimestamp(dateTo));
        // Unlike hasPlusUsers, an empty set is still printed here, as "with users: []".
        if (plusUsers != null) {
            sb.append(", with users: ").append(plusUsers);
        }
        if (minusUsers != null) {
            sb.append(", without users: ").append(minusUsers);
        }
        sb.append(']');
        return sb.toString();
    }
}
