/*
 * Imports one region of a profile from the entries of its directory stream. execute() first picks
 * out the info file, the schedule file and the versions directory by name. It then reads the
 * version files and the region description, and imports the region through
 * SnapshotImportProfileService. Only when that import does not report ERROR are the versions and
 * then the schedule imported, with their results attached to the region result. An IO or runtime
 * failure at any point becomes a single ERROR result for the region.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.profile.region.RegionImportResult;
import io.oblevik.core.imports.profile.region.RegionVersionImportResult;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.service.converter.RegionScheduleModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;
import io.oblevik.runtime.helper.snapshot.CsvUtils;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;
import lombok.extern.slf4j.Slf4j;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Imports one "regions/&lt;region&gt;/" directory: "&lt;region&gt;.info" (description), the versions in
 * "&lt;VERSIONS&gt;/&lt;version&gt;.ver" and the schedule "schedule_&lt;region&gt;.csv", as written by the
 * profile export.
 */
@Slf4j
class RegionDetailsStep extends Step implements SnapshotProfileImportChainElement<RegionImportResult> {

    private static final String INFO_FILE_TEMPLATE = "%s.info";
    private static final String SCHEDULE_FILE_TEMPLATE = "schedule_%s.csv";
    private static final String VERSION_FILE_EXTENSION = ".ver";
    private static final String DESCRIPTION = "description";
    @SuppressWarnings("rawtypes")
    private static final SnapshotModelConverter<Map> DESCRIPTION_READER = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), Map.class);

    /**
     * Filled in during execute with the description, override flag and initial version before it
     * is handed to importRegion.
     */
    private final RegionIdentifier regionIdentifier;
    private final SnapshotImportProfileService profileService;

    RegionDetailsStep(RegionIdentifier regionIdentifier, SnapshotImportProfileService profileService,
                      SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.regionIdentifier = regionIdentifier;
        this.profileService = profileService;
    }

    @Override
    public RegionImportResult execute(DirectoryStream<Path> dirStream) {
        // Names are matched against the region code; for region EU the step looks for EU.info and
        // schedule_EU.csv. Entries that match none of the three are ignored, and if several match,
        // the last one in stream order is kept.
        String regionCode = regionIdentifier.getRegionCode();
        Path infoFile = null;
        Path scheduleFile = null;
        Path versionsDirectory = null;
        for (Path path : dirStream) {
            if (snapshotFileHelper.isFile(path, String.format(INFO_FILE_TEMPLATE, regionCode))) {
                infoFile = path;
            } else if (snapshotFileHelper.isFile(path, String.format(SCHEDULE_FILE_TEMPLATE, regionCode))) {
                scheduleFile = path;
            } else if (snapshotFileHelper.isDirectory(path, SnapshotPath.VERSIONS.getPath())) {
                versionsDirectory = path;
            }
        }
        try {
            // Versions are read before the region import so the first one after sorting can become
            // the region's initial version. A read failure here stops execution before anything is
            // imported.
            List<RegionVersionIdentifier> versions = readVersions(versionsDirectory);
            regionIdentifier.setDescription(readDescription(infoFile));
            // The override flag follows the presence of the info file, so an info file with no
            // description still sets it, with a null description.
            regionIdentifier.setOverrideDescription(infoFile != null);
            if (!versions.isEmpty()) {
                regionIdentifier.setInitialVersionNumber(versions.get(0).getVersion());
            }
            RegionImportResult result = profileService.importRegion(regionIdentifier);
            // When the region import fails, versions and schedule are skipped and the failed
            // result is returned as it is.
            if (result.getImportStatus() == GeneralImportStatus.ERROR) {
                return result;
            }
            List<RegionVersionImportResult> versionResults = new ArrayList<>();
            // Versions are imported in sorted order and each result is kept whatever its status,
            // so one failed version does not stop the later ones or the schedule.
            for (RegionVersionIdentifier version : versions) {
                versionResults.add(profileService.importRegionVersion(version));
            }
            result.addRegionVersionImportResults(versionResults);
            // Without a schedule file, no schedule results are added.
            if (scheduleFile != null) {
                result.addVersionScheduleImportResults(profileService.importSchedule(regionIdentifier, readSchedule(scheduleFile)));
            }
            return result;
        } catch (IOException | RuntimeException e) {
            log.error("could not import region {}", regionIdentifier, e);
            return new RegionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
        }
    }

    /**
     * Sorts by name length and then lexically, so numeric names come out in numeric order without
     * parsing: 2.ver, 10.ver, 100.ver rather than 10.ver, 100.ver, 2.ver. Only regular files
     * ending in .ver count, and a missing directory gives an empty list.
     */
    private List<RegionVersionIdentifier> readVersions(Path versionsDirectory) throws IOException {
        List<RegionVersionIdentifier> versions = new ArrayList<>();
        if (versionsDirectory == null) {
            return versions;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(versionsDirectory)) {
            files = list.filter(Files::isRegularFile)
                    .filter(file -> snapshotFileHelper.getDirectoryName(file).endsWith(VERSION_FILE_EXTENSION))
                    .sorted(Comparator.comparing((Path file) -> snapshotFileHelper.getDirectoryName(file).length())
                            .thenComparing(snapshotFileHelper::getDirectoryName))
                    .toList();
        }
        for (Path file : files) {
            String fileName = snapshotFileHelper.getDirectoryName(file);
            // Strips the extension, so 12.ver gives version number 12. Each version's description
            // is marked as overriding even when its file holds none.
            String number = fileName.substring(0, fileName.length() - VERSION_FILE_EXTENSION.length());
            RegionVersionIdentifier version = new RegionVersionIdentifier(regionIdentifier, number);
            version.setDescription(readDescription(file));
            version.setOverrideDescription(true);
            versions.add(version);
        }
        return versions;
    }

    @SuppressWarnings("rawtypes")
    private static String readDescription(Path file) throws IOException {
        if (file == null) {
            return null;
        }
        Map values = DESCRIPTION_READER.createModel(file);
        Object description = values == null ? null : values.get(DESCRIPTION);
        return description == null || description.toString().isEmpty() ? null : description.toString();
    }

    /**
     * Reads the schedule CSV as UTF-8 into row models and converts them to DTOs. The reader is
     * closed before the DTOs reach the service.
     */
    private static List<RegionVersionScheduleDto> readSchedule(Path scheduleFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(scheduleFile, StandardCharsets.UTF_8)) {
            List<RegionScheduleModel> rows = CsvUtils.readBeans(reader, RegionScheduleModel.class);
            return new RegionScheduleModelConverter().toDto(rows);
        }
    }
}
