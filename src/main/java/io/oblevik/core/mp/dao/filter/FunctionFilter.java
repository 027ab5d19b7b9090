/*
 * Decides whether a function passes a set of search criteria: name tokens, a type fragment or
 * exact types, required and excluded tags, region versions, and a body fragment. Fluent with*
 * methods fill the inherited criteria fields and return this, so calls can be chained. accept runs
 * the checks in a fixed order and rejects on the first failure. The optional plusCodes set then
 * limits the result to the listed codes. Comparator, element type and the session-change flag are
 * kept for callers and take no part in accept.
 */
package io.oblevik.core.mp.dao.filter;

import com.google.common.collect.Sets;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.runtime.helper.StrUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;

public class FunctionFilter extends AbstractFilter {

    /**
     * Null means no name condition; an empty array from a blank query also accepts every name.
     */
    private final Token[] lowercasedCodeFragments;
    private String lowercasedTypeFragments;
    private String lowercasedBodyFragments;
    @Getter
    @Setter
    private Comparator<FunctionDto> comparator = Comparator.comparing(FunctionDto::getNameLowercase);
    @Getter
    @Setter
    private MpElementType mpElementType = MpElementType.FUNCTION;

    @Getter
    @Setter
    private boolean onlySessionChanged;

    /**
     * Filter without a code condition.
     */
    public FunctionFilter() {
        lowercasedCodeFragments = null;
    }

    /**
     * @param code is a plus and/or minus tokens, e.g. "a b -c"
     */
    public FunctionFilter(String code) {
        lowercasedCodeFragments = getTokens(code);
    }

    public FunctionFilter(MpElementType mpElementType) {
        this.mpElementType = mpElementType;
        this.lowercasedCodeFragments = null;
    }

    /**
     * A null type removes the type-fragment condition, because lowercase(null) returns null.
     */
    public FunctionFilter withType(String type) {
        this.lowercasedTypeFragments = lowercase(type);
        return this;
    }

    public FunctionFilter withUsers(String... users) {
        this.setPlusUserNames(Sets.newHashSet(users));
        return this;
    }

    public FunctionFilter withUser(String user) {
        return withUsers(user);
    }

    public FunctionFilter withoutUsers(String... user) {
        this.setMinusUserNames(Sets.newHashSet(user));
        return this;
    }

    public FunctionFilter withoutUser(String user) {
        return withoutUsers(user);
    }

    public FunctionFilter withTags(String... tagCodes) {
        this.sePlusTags(Sets.newHashSet(tagCodes));
        return this;
    }

    FunctionFilter withoutTags(String... tagCodes) {
        this.setMinusTags(Sets.newHashSet(tagCodes));
        return this;
    }

    public FunctionFilter withLastUpdateFrom(Date lastUpdateFrom) {
        this.setLastUpdateFrom(lastUpdateFrom);
        return this;
    }

    public FunctionFilter withLastUpdateTo(Date lastUpdateTo) {
        this.setLastUpdateTo(lastUpdateTo);
        return this;
    }

    public FunctionFilter withBodyFragments(String body) {
        this.lowercasedBodyFragments = lowercase(body);
        return this;
    }

    public FunctionFilter withOnlySessionChanged(boolean onlySessionChanged) {
        this.setOnlySessionChanged(onlySessionChanged);
        return this;
    }

    /**
     * The check* helpers return true to mean reject, while checkTags and checkRegions return true
     * to mean pass, hence the mixed negation. Once all checks pass, a non-empty plusCodes turns
     * into an exact, case-sensitive whitelist of function codes.
     */
    public boolean accept(FunctionDto function) {
        if (checkBySnippedOfCode(function)) return false;
        if (checkByFragmentOfType(function)) return false;
        if (checkByTypes(function)) return false;
        if (!checkTags(function)) return false;
        if (!checkRegions(function)) return false;
        if (checkFunctionBodyFragment(function)) return false;

        if (checkFullNameLoadedFromFile()) {
            return plusCodes.contains(function.getCode());
        }
        return true;
    }

    private boolean checkFullNameLoadedFromFile() {
        return plusCodes != null && !plusCodes.isEmpty();
    }

    private boolean checkFunctionBodyFragment(FunctionDto function) {
        return lowercasedBodyFragments != null && !acceptBody(function);
    }

    private boolean checkByFragmentOfType(FunctionDto function) {
        return lowercasedTypeFragments != null && !acceptFragmentType(function);
    }

    private boolean checkByTypes(FunctionDto function) {
        // Only required types are consulted, and exact lowercased equality is needed, unlike the
        // substring match of the type fragment.
        return CollectionUtils.isNotEmpty(plusLowercasedTypes) && !acceptType(function);
    }

    private boolean checkBySnippedOfCode(FunctionDto function) {
        return lowercasedCodeFragments != null && !acceptCode(function);
    }

    /**
     * The setters store empty sets rather than null, so an unset side runs zero iterations and
     * passes.
     */
    private boolean checkTags(FunctionDto functionDto) {
        // must-have
        if (plusLowercasedTags != null) {
            for (String tagCode : plusLowercasedTags) {
                if (!hasTagWithCode(functionDto, tagCode)) {
                    return false;
                }
            }
        }
        // must-not-have
        if (minusLowercasedTags != null) {
            for (String tagCode : minusLowercasedTags) {
                if (hasTagWithCode(functionDto, tagCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A non-empty required set decides alone and the excluded set is ignored. Example: required
     * {"eu"} and region string "EU-2" pass, because "eu-2" contains "eu".
     */
    private boolean checkRegions(FunctionDto functionDto) {
        if (plusLowercasedRegionVersions != null && !plusLowercasedRegionVersions.isEmpty()) {
            return plusLowercasedRegionVersions.stream().anyMatch(rvCode -> hasVersionWithSymbol(functionDto, rvCode));
        } else if (minusLowercasedRegionVersions != null && !minusLowercasedRegionVersions.isEmpty()) {
            return minusLowercasedRegionVersions.stream().noneMatch(rvCode -> hasVersionWithSymbol(functionDto, rvCode));
        }
        return true;
    }

    private boolean acceptCode(FunctionDto f) {
        return acceptTokens(f.getNameLowercase(), lowercasedCodeFragments);
    }

    private boolean acceptFragmentType(FunctionDto f) {
        return lowercase(f.getType()).contains(lowercasedTypeFragments);
    }

    private boolean acceptType(FunctionDto f) {
        return plusLowercasedTypes.contains(f.getType().toLowerCase());
    }

    private boolean hasTagWithCode(FunctionDto f, String code) {
        for (TagDto tag : f.getCategories()) {
            String tagName = tag.getName();
            // Strict mode needs the whole lowercased tag name to equal the code; otherwise a
            // substring is enough, e.g. tag "Finance" matches code "fin" only in non-strict mode.
            if (strictTagNameMode ? lowercase(tagName).equals(code) : lowercase(tagName).contains(code)) {
                return true;
            }
        }
        return false;
    }

    private boolean acceptBody(FunctionDto f) {
        // a null body is not accepted
        FunctionImplDto impl = f.getImpl();
        String functionBody = StrUtil.lowercase(impl.getBody());
        return functionBody != null && functionBody.contains(lowercasedBodyFragments);
    }

    private boolean hasVersionWithSymbol(FunctionDto f, String code) {
        String symbol = f.getRegionString();
        // A function with no region string never matches, so it fails every required-region check
        // and passes every excluded one.
        return symbol != null && lowercase(symbol).contains(code);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("FunctionFilter[");
        if (lowercasedCodeFragments != null) {
            // Written as the first entry with no leading space; every later entry adds its own
            // leading space.
            sb.append("codes=").append(Arrays.toString(lowercasedCodeFragments));
        }
        appendIfNotEmpty(sb, "+tags", plusLowercasedTags);
        appendIfNotEmpty(sb, "-tags", minusLowercasedTags);
        appendIfNotEmpty(sb, "+regionVersions", plusLowercasedRegionVersions);
        appendIfNotEmpty(sb, "-regionVersions", minusLowercasedRegionVersions);
        appendIfNotEmpty(sb, "+usernames", plusLowercasedUserNames);
        appendIfNotEmpty(sb, "-usernames", minusLowercasedUserNames);
        appendPublicationInterval(sb);
        if (onlySessionChanged) {
            sb.append(" onlySessionChanged");
        }
        sb.append(']');
        return sb.toString();
    }
}
