/*
 * Root of the exported JSON configuration. Fixed fields (export time, profiles, build version,
 * matrix-search flag) are set at construction. The per-element sections are filled in afterwards
 * through setters and stay null when not configured. Null fields are left out of the JSON, so an
 * unconfigured section is simply absent from the file.
 */
package io.oblevik.core.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RootConfigModel {

    /**
     * Minute precision only: any seconds in the export time are dropped when written, so a
     * read-back time has zero seconds.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm")
    private final LocalDateTime exportTime;
    private final Set<String> profiles;
    private final String oblevikBuildVersion;
    /**
     * A primitive, so unlike the null-omitted fields it is always written.
     */
    private final boolean searchWithinParameterMatrix;

    @Setter
    private FunctionAndParamConfigModel functions;
    @Setter
    private FunctionAndParamConfigModel flows;
    @Setter
    private FunctionAndParamConfigModel parameters;
    @Setter
    private DomainConfigModel domain;
    @Setter
    private TestConfigModel test;
    @Setter
    private TestPackageConfigModel testPackage;

    /**
     * Reads both the current and the older build-version key. When hyperonBuildVersion is present
     * it takes precedence over oblevikBuildVersion. Only oblevikBuildVersion is written back,
     * because it is the only stored field.
     */
    @JsonCreator
    public RootConfigModel(
        @JsonProperty("exportTime") LocalDateTime exportTime,
        @JsonProperty("profiles") Set<String> profiles,
        @JsonProperty("searchWithinParameterMatrix") boolean searchWithinParameterMatrix,
        @JsonProperty(value = "oblevikBuildVersion", required = false) String oblevikBuildVersion,
        @JsonProperty(value = "hyperonBuildVersion", required = false) String hyperonBuildVersion) {
        this.exportTime = exportTime;
        this.profiles = profiles;
        this.searchWithinParameterMatrix = searchWithinParameterMatrix;
        if (hyperonBuildVersion != null) {
            this.oblevikBuildVersion = hyperonBuildVersion;
        } else {
            this.oblevikBuildVersion = oblevikBuildVersion;
        }
    }

    public static RootConfigModel defaultExportModel(LocalDateTime exportTime, Set<String> profiles, String oblevikBuildVersion) {
        // Passes the same version for both keys, so the constructor's precedence rule yields that
        // version, with matrix search off.
        return new RootConfigModel(exportTime, profiles, false, oblevikBuildVersion, oblevikBuildVersion);
    }

}
