/*
 * Decides whether a ParameterDto passes a set of criteria that are configured through the chained
 * with- and without- methods and stored partly here and partly in inherited AbstractFilter fields.
 * accept applies the checks in a fixed order and stops at the first one that fails: code
 * fragments, input levels, tags, regions, and finally an explicit code list. Level and tag
 * criteria use substring containment on lowercased text unless strict tag-name mode is set. The
 * filter also carries a comparator that callers can fetch to sort parameters, and an
 * onlySessionChanged flag that accept itself never reads.
 */
package io.oblevik.core.mp.dao.filter;

import com.google.common.collect.Sets;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

public class ParamFilter extends AbstractFilter {

    /**
     * When null, as the no-argument constructor leaves it, no code restriction is applied.
     */
    private final Token[] lowercasedCodeFragments;
    /**
     * When null there is no level criterion. The plus set requires every code to match some level,
     * and the minus set requires none to match.
     */
    private Set<String> plusLowercasedLevelCodes;
    private Set<String> minusLowercasedLevelCodes;
    /**
     * Within this class the flag is only stored, exposed through its accessors and printed by
     * toString; accept does not consult it.
     */
    private boolean onlySessionChanged;
    /**
     * By default parameters are ordered by their lowercase code; setComparator can replace this.
     */
    private Comparator<ParameterDto> comparator = new ParameterByCodeComparator();

    public ParamFilter() {
        this.lowercasedCodeFragments = null;
    }

    public ParamFilter(String code) {
        // The inherited getTokens turns the code into fragments, which acceptCode later checks
        // with acceptTokens.
        this.lowercasedCodeFragments = getTokens(code);
    }

    /**
     * Each call replaces the previous level set instead of adding to it, and duplicate arguments
     * collapse in the HashSet.
     */
    ParamFilter withLevelCodes(String... levelCodes) {
        setPlusLevelCodes(Sets.newHashSet(levelCodes));
        return this;
    }

    ParamFilter withoutLevelCodes(String... levelCodes) {
        setMinusLevelCodes(Sets.newHashSet(levelCodes));
        return this;
    }

    public ParamFilter withCategories(String... catCodes) {
        this.sePlusTags(Sets.newHashSet(catCodes));
        return this;
    }

    ParamFilter withoutCategories(String... catCodes) {
        this.setMinusTags(Sets.newHashSet(catCodes));
        return this;
    }

    public ParamFilter withLastUpdateFrom(Date lastUpdateFrom) {
        this.setLastUpdateFrom(lastUpdateFrom);
        return this;
    }

    public ParamFilter withLastUpdateTo(Date lastUpdateTo) {
        this.setLastUpdateTo(lastUpdateTo);
        return this;
    }

    public ParamFilter withUsers(String... users) {
        setPlusUserNames(Sets.newHashSet(users));
        return this;
    }

    /**
     * Delegates to the varargs form, so any user set from an earlier call is replaced by this
     * single user.
     */
    public ParamFilter withUser(String user) {
        return withUsers(user);
    }

    public ParamFilter withoutUsers(String... user) {
        setMinusUserNames(Sets.newHashSet(user));
        return this;
    }

    public ParamFilter withoutUser(String user) {
        return withoutUsers(user);
    }

    ParamFilter withStrictCategoryNames() {
        setStrictTagNameMode(true);
        return this;
    }

    public ParamFilter withOnlySessionChanged(boolean onlySessionChanged) {
        this.setOnlySessionChanged(onlySessionChanged);
        return this;
    }

    public boolean isOnlySessionChanged() {
        return onlySessionChanged;
    }

    public void setOnlySessionChanged(boolean onlySessionChanged) {
        this.onlySessionChanged = onlySessionChanged;
    }

    public Comparator<ParameterDto> getParameterCodeComparator() {
        return this.comparator;
    }

    public void setComparator(Comparator<ParameterDto> comparator) {
        this.comparator = comparator;
    }

    /**
     * checkBySnippedOfCode returns true when it rejects the entry, which is why its result is not
     * negated here, unlike the other checks.
     */
    public boolean accept(ParameterDto parameterDto) {
        if (checkBySnippedOfCode(parameterDto)) {
            return false;
        }
        if (!checkLevels(parameterDto)) {
            return false;
        }
        if (!checkTags(parameterDto)) {
            return false;
        }
        if (!checkRegions(parameterDto)) {
            return false;
        }
        // When plusCodes is non-empty, an entry that passed every other check must also have its
        // exact, not lowercased, code in that set.
        if (checkFullNameLoadedFromFile()) {
            return plusCodes.contains(parameterDto.getCode());
        }
        return true;
    }

    private boolean checkBySnippedOfCode(ParameterDto parameterDto) {
        return lowercasedCodeFragments != null && !acceptCode(parameterDto);
    }

    /**
     * Example: a plus set of {"abc"} needs at least one input level whose code, source or label
     * contains "abc". A minus set of {"xyz"} rejects the entry as soon as any level contains
     * "xyz".
     */
    private boolean checkLevels(ParameterDto parameterDto) {
        if (plusLowercasedLevelCodes != null) {
            for (String levelCode : plusLowercasedLevelCodes) {
                if (!hasLevelWithCode(parameterDto, levelCode)) {
                    return false;
                }
            }
        }
        if (minusLowercasedLevelCodes != null) {
            for (String levelCode : minusLowercasedLevelCodes) {
                if (hasLevelWithCode(parameterDto, levelCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkTags(ParameterDto parameterDto) {
        if (plusLowercasedTags != null) {
            for (String tagCode : plusLowercasedTags) {
                if (!hasTagWithCode(parameterDto, tagCode)) {
                    return false;
                }
            }
        }
        if (minusLowercasedTags != null) {
            for (String tagCode : minusLowercasedTags) {
                if (hasTagWithCode(parameterDto, tagCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Unlike levels and tags, a single matching plus region is enough to accept the entry. When a
     * non-empty plus set exists, the minus set is not consulted.
     */
    private boolean checkRegions(ParameterDto parameterDto) {
        if (plusLowercasedRegionVersions != null && !plusLowercasedRegionVersions.isEmpty()) {
            return plusLowercasedRegionVersions.stream().anyMatch(rvCode -> hasVersionWithSymbol(parameterDto, rvCode));
        }
        if (minusLowercasedRegionVersions != null && !minusLowercasedRegionVersions.isEmpty()) {
            return minusLowercasedRegionVersions.stream().noneMatch(rvCode -> hasVersionWithSymbol(parameterDto, rvCode));
        }
        return true;
    }

    private boolean checkFullNameLoadedFromFile() {
        return plusCodes != null && !plusCodes.isEmpty();
    }

    private boolean hasLevelWithCode(ParameterDto parameterDto, String code) {
        for (InputLevelDto level : parameterDto.getInputLevels()) {
            if (contains(level.getCode(), code) || contains(level.getSource(), code)
                    || contains(level.getLabel(), code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null field counts as not containing the fragment, so levels with missing source or label
     * are skipped rather than failing.
     */
    private boolean contains(String str, String fragment) {
        return str != null && lowercase(str).contains(fragment);
    }

    private boolean hasTagWithCode(ParameterDto parameterDto, String code) {
        for (TagDto cat : parameterDto.getCategories()) {
            // In strict mode the whole name must equal the code. Otherwise "fin" matches a tag
            // whose lowercased name is "finance".
            if (strictTagNameMode ? lowercase(cat.getName()).equals(code) : lowercase(cat.getName()).contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strict mode compares the region code for equality; otherwise the region string is searched
     * for the fragment.
     */
    private boolean hasVersionWithSymbol(ParameterDto parameterDto, String code) {
        if (strictRegionNameMode) {
            return parameterDto.getRegionCode() != null && lowercase(parameterDto.getRegionCode()).equals(code);
        } else {
            return parameterDto.getRegionString() != null
                    && lowercase(parameterDto.getRegionString()).contains(code);
        }
    }

    private boolean acceptCode(ParameterDto parameterDto) {
        return acceptTokens(parameterDto.getCodeLowercase(), lowercasedCodeFragments);
    }

    public void setPlusLevelCodes(Set<String> plusLevelCodes) {
        this.plusLowercasedLevelCodes = lowercase(plusLevelCodes);
    }

    public void setMinusLevelCodes(Set<String> minusLevelCodes) {
        this.minusLowercasedLevelCodes = lowercase(minusLevelCodes);
    }

    /**
     * Code fragments are printed first when present, followed by the criteria sets, the
     * publication interval and the flag, all inside "ParamFilter[...]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("ParamFilter[");
        if (lowercasedCodeFragments != null) {
            sb.append("codes=").append(Arrays.toString(lowercasedCodeFragments));
        }
        appendIfNotEmpty(sb, "+levels", plusLowercasedLevelCodes);
        appendIfNotEmpty(sb, "-levels", minusLowercasedLevelCodes);
        appendIfNotEmpty(sb, "+regionVersions", plusLowercasedRegionVersions);
        appendIfNotEmpty(sb, "-regionVersions", minusLowercasedRegionVersions);
        appendIfNotEmpty(sb, "+tags", plusLowercasedTags);
        appendIfNotEmpty(sb, "-tags", minusLowercasedTags);
        appendIfNotEmpty(sb, "+usernames", plusLowercasedUserNames);
        appendIfNotEmpty(sb, "-usernames", minusLowercasedUserNames);
        appendIfNotEmpty(sb, "+codes", plusCodes);
        appendPublicationInterval(sb);
        if (onlySessionChanged) {
            sb.append(" onlySessionChanged");
        }
        sb.append(']');
        return sb.toString();
    }


    /**
     * Both parameters must return a non-null getCodeLowercase, or compareTo throws.
     */
    private final class ParameterByCodeComparator implements Comparator<ParameterDto> {

        @Override
        public int compare(ParameterDto o1, ParameterDto o2) {
            return o1.getCodeLowercase().compareTo(o2.getCodeLowercase());
        }

    }

}
