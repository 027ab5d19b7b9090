/*
 * Base class for filters that select items by sets of required and excluded values (types, tags,
 * region versions, user names), an optional last-update date range, and a free-text query. The
 * setters lowercase incoming sets into package-visible fields, which subclasses read when deciding
 * acceptance. getTokens splits a query line into positive and negative tokens, and acceptTokens
 * matches them as substrings. The append helpers build the toString output of subclasses.
 */
package io.oblevik.core.mp.dao.filter;

import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.engine.util.EngineUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFilter {

    /**
     * Read once when the class loads, so all lowercasing follows the JVM default locale at that
     * moment, with its locale-specific case rules.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * These sets are filled through the setters below, which turn a null argument into an empty
     * set and lowercase every element.
     */
    Set<String> plusLowercasedTypes;
    Set<String> minusLowercasedTypes;
    Set<String> plusLowercasedTags;
    Set<String> minusLowercasedTags;
    Set<String> plusLowercasedRegionVersions;
    Set<String> minusLowercasedRegionVersions;

    @Getter
    protected Set<String> plusLowercasedUserNames;
    @Getter
    protected Set<String> minusLowercasedUserNames;
    @Getter
    @Setter
    protected Date lastUpdateFrom;
    @Getter
    @Setter
    protected Date lastUpdateTo;

    @Getter
    @Setter
    boolean strictTagNameMode;
    @Getter
    @Setter
    boolean strictRegionNameMode;
    /**
     * Unlike the other sets, stored exactly as given, without lowercasing or null conversion.
     */
    Set<String> plusCodes;

    public void sePlusTags(Set<String> plusCategories) {
        this.plusLowercasedTags = lowercase(plusCategories);
    }

    public void setMinusTags(Set<String> minusCategories) {
        this.minusLowercasedTags = lowercase(minusCategories);
    }

    public void setPlusTypes(Set<String> plusTypes) {
        this.plusLowercasedTypes = lowercase(plusTypes);
    }

    public void setMinusTypes(Set<String> minusFunctionTypes) {
        this.minusLowercasedTypes = lowercase(minusFunctionTypes);
    }

    public void setPlusRegionVersions(Set<String> plusRegionVersions) {
        this.plusLowercasedRegionVersions = lowercase(plusRegionVersions);
    }

    public void setMinusRegionVersions(Set<String> minusRegionVersions) {
        this.minusLowercasedRegionVersions = lowercase(minusRegionVersions);
    }

    public void setPlusUserNames(Set<String> plusLowercasedUserNames) {
        this.plusLowercasedUserNames = lowercase(plusLowercasedUserNames);
    }

    public void setMinusUserNames(Set<String> minusLowercasedUserName) {
        this.minusLowercasedUserNames = lowercase(minusLowercasedUserName);
    }

    public boolean isDateControlled() {
        return lastUpdateFrom != null || lastUpdateTo != null;
    }

    /**
     * CollectionUtils.isEmpty treats null as empty, so a never-set user field counts as
     * uncontrolled.
     */
    private boolean isUserControlled() {
        return !CollectionUtils.isEmpty(plusLowercasedUserNames) || !CollectionUtils.isEmpty(minusLowercasedUserNames);
    }

    /**
     * True when either a date bound or any required or excluded user name is present.
     */
    public boolean isSessionControlled() {
        return isDateControlled() || isUserControlled();
    }

    protected String lowercase(String str) {
        return str != null ? str.toLowerCase(DEFAULT_LOCALE) : null;
    }

    /**
     * Null yields an immutable empty set. Values that differ only in case collapse, e.g. {"Ab",
     * "aB"} becomes {"ab"}. A null element stays null.
     */
    protected Set<String> lowercase(Set<String> stringsToLowercase) {
        if (stringsToLowercase == null) {
            return Collections.emptySet();
        }
        return stringsToLowercase.stream().map(this::lowercase).collect(Collectors.toSet());
    }

    /**
     * Trims, lowercases and splits on spaces, e.g. "A b -C" gives [+a, +b, -c]. A lone "-" becomes
     * a positive token "-", because a negative token needs at least one character after the dash.
     * Blank input gives an empty array.
     */
    Token[] getTokens(String line) {
        if (StringUtils.isBlank(line)) {
            return new Token[0];
        }
        String text = lowercase(line.trim());
        List<Token> result = new ArrayList<>(2);
        for (String e : EngineUtil.split(text, ' ')) {
            if (StringUtils.isNotBlank(e)) {
                if (e.startsWith("-") && e.length() > 1) {
                    result.add(Token.createNegativeToken(e));
                } else {
                    result.add(Token.createPositiveToken(e));
                }
            }
        }
        return result.toArray(new Token[0]);
    }

    /**
     * Every positive token must occur somewhere in text and no negative token may, e.g. "alpha"
     * passes [+al, -z] but fails [+al, -ph]. An empty array accepts any text.
     */
    boolean acceptTokens(String text, Token[] tokens) {
        for (Token token : tokens) {
            if (token.positive) {
                if (!text.contains(token.value)) {
                    return false;
                }
            } else {
                if (text.contains(token.value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null or empty collections leave sb untouched, so toString output lists only criteria that
     * are present.
     */
    void appendIfNotEmpty(StringBuilder sb, String name, Collection<?> coll) {
        if (coll != null && !coll.isEmpty()) {
            sb.append(' ').append(name).append('=').append(coll);
        }
    }

    /**
     * Each bound is printed only when set, so an open-ended range shows a single side.
     */
    void appendPublicationInterval(StringBuilder sb) {
        if (lastUpdateFrom != null) {
            sb.append(" pub.from=").append(DateUtil.printTimestamp(lastUpdateFrom));
        }
        if (lastUpdateTo != null) {
            sb.append(" pub.to=").append(DateUtil.printTimestamp(lastUpdateTo));
        }
    }

    public void setPlusCodes(Set<String> plusCodes) {
        this.plusCodes = plusCodes;
    }

    /**
     * An immutable search word; value holds the text without any leading dash, and positive tells
     * whether the word must occur or must be absent.
     */
    @AllArgsConstructor
    protected static class Token {
        final String value;
        final boolean positive;

        static Token createPositiveToken(String text) {
            return new Token(text, true);
        }

        /**
         * Drops the leading '-'; callers check first that text is longer than one character.
         */
        static Token createNegativeToken(String text) {
            return new Token(text.substring(1), false);
        }

        @Override
        public String toString() {
            return (positive ? "+" : "-") + value;
        }

    }

}
