/*
 * Holds one element found for import: its code, profile, region and version, plus that element's
 * files mapped by file extension.
 */
package io.oblevik.core.snapshot.job.imp.parfun;

import java.nio.file.Path;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class ElementData {

    private final String code;
    private final String profile;
    private final String region;
    private final String version;
    private final Map<String, Path> filesByExtension;

    public ElementData(String code, String profile, String region, String version,
                       Map<String, Path> filesByExtension) {
        this.code = code;
        this.profile = profile;
        this.region = region;
        this.version = version;
        // The file map is stored as given, not copied, and the class has getters but no setters.
        this.filesByExtension = filesByExtension;
    }
}
