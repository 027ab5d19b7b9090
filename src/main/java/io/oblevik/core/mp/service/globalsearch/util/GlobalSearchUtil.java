/*
 * Cuts a one-line snippet around the first case-insensitive match of a phrase, using the private
 * indexOfIgnoreCase to find it, and holds a fixed map from four search categories to their
 * configurations; everything is static and no state is shared.
 */
package io.oblevik.core.mp.service.globalsearch.util;

import com.google.common.collect.ImmutableMap;

import io.oblevik.core.mp.search.global.configuration.CategoryConfiguration;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;

import java.util.Arrays;
import java.util.Map;

public class GlobalSearchUtil {

	/**
	 * Each category's configuration is built from that category's own search elements, and
	 * ImmutableMap rejects any change to the mapping.
	 */
	public static final Map<GlobalSearchCategory, CategoryConfiguration> BASIC_CONFIGURATION_MAPPING = ImmutableMap.of(
				GlobalSearchCategory.PARAMETER, new CategoryConfiguration(Arrays.asList(GlobalSearchCategory.PARAMETER.getSearchElements())),
				GlobalSearchCategory.FUNCTION, new CategoryConfiguration(Arrays.asList(GlobalSearchCategory.FUNCTION.getSearchElements())),
				GlobalSearchCategory.DOMAIN, new CategoryConfiguration(Arrays.asList(GlobalSearchCategory.DOMAIN.getSearchElements())),
				GlobalSearchCategory.CONTEXT, new CategoryConfiguration(Arrays.asList(GlobalSearchCategory.CONTEXT.getSearchElements()))
			);
	
    private GlobalSearchUtil(){
        throw new UnsupportedOperationException();
    }
    
    public static String cutMatchedPart(String content, String searchPhrase, int maxLength) {
        // Newlines become spaces so the snippet stays on one line. The match is found ignoring
        // case on the same string; the text returned keeps its case.
        String value = content.replace('\n', ' ');
        int vlen = value.length();
        int slen = searchPhrase.length();
        int ixBeg = indexOfIgnoreCase(value, searchPhrase);
        int ixEnd = ixBeg + slen;

        // With no match, ixBeg stays -1 and the window covers the start. For a 100-character text
        // and maxLength 20, padding is -1, padding/2 truncates to 0, and the result is characters
        // 0 to 20 followed by " [...]".
        if (ixBeg < 0) {
            ixEnd = Math.min(maxLength, vlen);
        }
        int padding = maxLength - (ixEnd - ixBeg);

        ixBeg = Math.max(ixBeg - padding/2, 0);
        ixEnd = Math.min(ixEnd + padding/2, vlen);

        // This second pass hands back what clamping at an edge cost. With a 100-character text, a
        // 5-character match at 50 and maxLength 20, the first pass gives 43..62 (19 characters),
        // padding is 1, ixBeg drops to 42, and the result is "[...] " plus 20 characters plus "
        // [...]".
        padding = maxLength - (ixEnd-ixBeg);        
        if (ixBeg > 0) {
            ixBeg = Math.max(ixBeg-padding, 0);
        }
        else if (ixEnd < vlen) {
            ixEnd = Math.min(ixEnd+padding, vlen);
        }
        
        String prefix = ixBeg == 0 ? "" : "[...] ";
        String suffix = ixEnd == vlen ? "" : " [...]";
        
        return prefix + value.substring(ixBeg, ixEnd) + suffix;
    }

    private static int indexOfIgnoreCase(String value, String search) {
        for (int i = 0; i + search.length() <= value.length(); i++) {
            if (value.regionMatches(true, i, search, 0, search.length())) {
                return i;
            }
        }
        return -1;
    }    
}
