/*
 * Names bundled key resources by folder and file name, and getResourcePath joins the two so each
 * constant yields one full resource path.
 */
package io.oblevik.core.license.apps;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum DefaultKey {
    PUBLIC("security/key/public", "OblevikPublic.key"),
    ;

    private final String resourcePath;
    private final String fileName;

    /**
     * Joins with '/', so PUBLIC gives security/key/public/OblevikPublic.key.
     */
    public String getResourcePath() {
        return resourcePath + "/" + fileName;
    }
}
