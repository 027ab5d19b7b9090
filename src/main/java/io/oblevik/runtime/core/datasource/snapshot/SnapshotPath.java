/*
 * Fixed path segments and file names of the snapshot layout; getPath returns each string exactly
 * as declared.
 */
package io.oblevik.runtime.core.datasource.snapshot;

/**
 * Fixed directory and file names of a snapshot archive.
 */
public enum SnapshotPath {

    OBLEVIK_DIR_MARKER("@"),
    GLOBAL("global"),
    PROFILES("profiles"),
    REGIONS("regions"),
    VERSIONS("versions"),
    PRIORITIES("priorities.json"),
    PARAMS("@params"),
    SEPARATOR("/"),
    /**
     * PathUtils.nameToPath splits dotted names on this value, and normalizePath strips SEPARATOR.
     */
    DOT("."),
    PROFILE_CONFIG("profile.json"),
    COMMON_CONFIG("config.json"),
    TAG_ACCESS("access"),
    TAG_BASIC("basic"),
    DOMAIN_DEF("definition"),
    DOMAIN_CONF("configuration");

    private final String path;

    SnapshotPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
