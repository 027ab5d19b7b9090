package io.oblevik.core.mp.service.worksession;

import org.apache.commons.lang3.StringUtils;

public class WorkSessionUtil {

    private WorkSessionUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Text before the first slash, e.g. "abc/x/y" gives "abc". Without a slash the whole code is
     * returned, and null gives null.
     */
    public static String getProfileFromDomainElement(String elementCode) {
        return StringUtils.substringBefore(elementCode, "/");
    }

    /**
     * The path keeps its leading slash, e.g. "abc/x/y" gives "/x/y". A code without a slash makes
     * indexOf return -1, and substring then throws.
     */
    public static String getPathFromDomainElement(String elementCode) {
        int startIndex = elementCode.indexOf("/");
        return elementCode.substring(startIndex);
    }
}
