/*
 * Splits a comma-separated list of environment codes into trimmed codes.
 */
package io.oblevik.core.environment;

import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

class EnvironmentUtil {

    private EnvironmentUtil() {
        throw new UnsupportedOperationException("util class");
    }

    static String[] resolveCodes(String envCodesProperty) {
        if (envCodesProperty == null) {
            // A missing property yields an empty array, so callers can loop over the result
            // without a null check.
            return new String[0];
        }
        StringTokenizer stringTokenizer = new StringTokenizer(envCodesProperty, ",");
        // StringTokenizer skips empty tokens, so "a,,b" counts as two tokens. The array size
        // matches that count.
        int tokensCount = stringTokenizer.countTokens();
        String[] codes = new String[tokensCount];
        for (int i = 0; i < tokensCount; i++) {
            String envCode = stringTokenizer.nextToken().trim();
            if (StringUtils.isNotBlank(envCode)) {
                codes[i] = envCode;
            }
        }
        return codes;
    }
}
