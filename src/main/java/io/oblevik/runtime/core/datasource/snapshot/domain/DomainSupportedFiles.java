package io.oblevik.runtime.core.datasource.snapshot.domain;

/**
 * Files of one domain element directory; they lie beside the directories of its collections.
 */
public enum DomainSupportedFiles {

    INFO("element.info"),
    ATTRIBUTES("attributes.toml"),
    REFERENCE("reference.ref");

    private final String fileName;

    DomainSupportedFiles(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

}
