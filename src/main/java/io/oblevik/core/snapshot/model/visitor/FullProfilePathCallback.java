/*
 * Writes the descriptive files of a profile snapshot into paths that a path creation strategy has
 * already made. On a profile it writes a context definition file and a JSON configuration file. On
 * a region it writes an info file holding the region's description and a schedule CSV. On a
 * version it writes the version's description straight into the version path. Each file is created
 * with PathUtils.createFile before it is written, and every description goes through one static
 * TOML-based converter as a single-entry map.
 */
package io.oblevik.core.snapshot.model.visitor;

import com.google.common.base.Strings;
import com.univocity.parsers.csv.CsvWriter;

import io.oblevik.core.snapshot.model.ProfileConfigurationModel;
import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;
import io.oblevik.core.snapshot.util.JsonFileUtil;
import io.oblevik.runtime.config.DefinitionPrinter;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;
import io.oblevik.runtime.helper.snapshot.CsvUtils;
import io.oblevik.runtime.model.def.BundleDef;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class FullProfilePathCallback extends ProfilePathCallbackAdapter {

    public static final String REGION_INFO_FILE_TEMPLATE = "%s.info";
    private static final String REGION_SCHEDULE_FILE_TEMPLATE = "schedule_%s.csv";
    private static final String SCHEDULE_COMMENT_FORMAT = "schedule for %s";
    private static final String CONTEXT_FILENAME = "context.def";
    public static final String DESCRIPTION = "description";
    /**
     * This converter is shared by every instance and used only by writeDescription, which passes
     * it a one-entry map keyed by DESCRIPTION.
     */
    private static final SnapshotModelConverter<Map> converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), Map.class);

    @Override
    public void onProfile(Path profilePath, ProfileModel profile) throws IOException {
        // Both files go directly under the profile directory, one named CONTEXT_FILENAME and the
        // other taken from SnapshotPath.PROFILE_CONFIG.
        writeContextDef(profilePath, profile);
        writeProfileConfig(profilePath, profile);
    }

    private void writeProfileConfig(Path profilePath, ProfileModel profile) throws IOException {
        // The configuration path is resolved against the profile directory and created before
        // JsonFileUtil serialises the configuration model into it.
        Path configPath = PathUtils.createFile(profilePath.resolve(SnapshotPath.PROFILE_CONFIG.getPath()));
        ProfileConfigurationModel config = profile.getConfiguration();
        JsonFileUtil.writeToFile(config, configPath);
    }

    private void writeContextDef(Path profilePath, ProfileModel profile) throws IOException {
        // The file is created before the null check, so a profile without a context definition
        // still gets a context.def that nothing is written to here.
        Path contextPath = PathUtils.createFile(profilePath.resolve(CONTEXT_FILENAME));
        BundleDef contextDefinition = profile.getContextDefinition();
        if (contextDefinition != null) {
            writeContextDefinition(contextPath, contextDefinition);
        }
    }

    @Override
    public void onRegion(Path regionPath, ProfileModel profile, RegionModel region) throws IOException {
        createRegionInfo(regionPath, region);
        createRegionSchedule(regionPath, region);
    }

    @Override
    public void onVersion(Path versionPath, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException {
        // The version path is used as the target file itself; FullProfilePathCreationStrategy
        // supplies an already created "<name>.ver" file for it.
        writeDescription(versionPath, version.getDescription());
    }

    private void createRegionInfo(Path regionPath, RegionModel regionModel) throws IOException {
        // The file name comes from the region's display name; for example, a region displayed as
        // "north" gets "north.info" inside its region directory.
        Path regionInfo = Paths.get(String.format(REGION_INFO_FILE_TEMPLATE, regionModel.getDisplayName()));
        Path regionInfoPath = PathUtils.createFile(regionPath.resolve(regionInfo));
        writeDescription(regionInfoPath, regionModel.getDescription());
    }

    private static void writeDescription(Path ver, String description) throws IOException {
        // Map.of rejects null values with a NullPointerException, so a missing description is
        // written as an empty string instead.
        converter.write(ver, Map.of(DESCRIPTION, Strings.nullToEmpty(description)));
    }

    private void createRegionSchedule(Path regionPath, RegionModel regionModel) throws IOException {
        // For example, a region displayed as "north" gets "schedule_north.csv" next to its info
        // file.
        Path regionSchedule = Paths.get(String.format(REGION_SCHEDULE_FILE_TEMPLATE, regionModel.getDisplayName()));
        Path schedulePath = PathUtils.createFile(regionPath.resolve(regionSchedule));
        writeScheduleCsv(schedulePath, regionModel);
    }

    private void writeScheduleCsv(Path csvPath, RegionModel regionModel) throws IOException {
        // Files.newBufferedWriter with no options truncates an existing file, so each run replaces
        // the whole schedule rather than appending to it.
        try (BufferedWriter writer = Files.newBufferedWriter(csvPath, StandardCharsets.UTF_8)) {
            CsvWriter csvWriter = CsvUtils.getCsvWriter(writer, RegionScheduleModel.class);
            // The order gives the file a leading comment line such as "schedule for north", then
            // one header row taken from RegionScheduleModel, then one row per schedule.
            csvWriter.commentRow(String.format(SCHEDULE_COMMENT_FORMAT, regionModel.getDisplayName()));
            csvWriter.writeHeaders();
            csvWriter.processRecords(regionModel.getSchedules());
            // Closing the CSV writer flushes its rows into the BufferedWriter. try-with-resources
            // then closes that writer a second time, which has no further effect on an already
            // closed BufferedWriter.
            csvWriter.close();
        }
    }

    private void writeContextDefinition(Path contextPath, BundleDef def) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(contextPath, StandardCharsets.UTF_8)) {
            // The pretty-printed definition is followed by a line terminator, so the file always
            // ends with a newline.
            String contextDef = DefinitionPrinter.prettyPrinter(def).print();
            writer.write(contextDef);
            writer.newLine();
        }
    }
}
