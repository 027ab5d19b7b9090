/*
 * Builds three-sheet region workbooks, writes them to a file and runs them through
 * MassRegionImporter, then checks what RegionService reports as stored alongside the per-row
 * entries of the returned ImportStatus. Profile and region codes come from unique(...), and the
 * same profile fills the first column of every row. Each test signs in before building its
 * workbook. The cases cover a partly bad import, a region whose only version is inactive, a caller
 * without write rights on the profile, and a workbook holding only the first sheet.
 */
package io.oblevik.jobs.imports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.exception.rights.MissingProfileRightsException;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ImportStatus.FileImportStatus;
import io.oblevik.core.imports.region.MassRegionImportService;
import io.oblevik.core.imports.region.MassRegionImporter;
import io.oblevik.core.imports.region.RegionExcelReader;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.service.region.RegionService;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * I3: regions, their versions and version schedules read from three sheets, in that order.
 */
class RegionExcelImportJobTest extends ExcelJobSupport {

    @Autowired
    MassRegionImportService massRegionImportService;
    @Autowired
    RegionService regionService;

    /**
     * Column headers of the three sheets; every data row below lists its cells in the same order,
     * so a cell's position in its row matches its header here.
     */
    private static final String[] REGION_HEADER = {"Profile", "Region", "Description"};
    private static final String[] VERSION_HEADER = {"Profile", "Region", "Number", "Description", "Active"};
    private static final String[] SCHEDULE_HEADER = {"Profile", "Region", "Version", "Valid from"};

    /**
     * The status is read only after processUploadedFile returns; exceptions thrown by the import,
     * such as the rights check in the third test, reach the caller unchanged.
     */
    private ImportStatus importRegions(Path file) throws Exception {
        MassRegionImporter importer = new MassRegionImporter(
                MassRegionImporter.Configuration.createConfiguration(file.toString(), new RegionExcelReader(), null, false, false),
                massRegionImportService);
        importer.processUploadedFile();
        return importer.getImportStatus();
    }

    /**
     * Parses a day as midnight in the default time zone; the first test compares epoch
     * milliseconds, so the stored schedule date must equal that exact instant.
     */
    private static java.util.Date parseDay(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    @Test
    void importsRegionVersionsAndSchedules() throws Exception {
        String profile = unique("RPROF");
        signIn("region-admin", profile);
        String region = unique("REG");
        XSSFWorkbook wb = new XSSFWorkbook();
        sheet(wb, "Regions", REGION_HEADER, new String[] {profile, region, "north"});
        // Version 2 is marked active and version 3 inactive; both belong to the single region row
        // above.
        sheet(wb, "Versions", VERSION_HEADER,
                new String[] {profile, region, "2", "second", "true"},
                new String[] {profile, region, "3", "third", "false"});
        // Only the first schedule row is valid: the second has a date that is not yyyy-MM-dd, and
        // the third names version 9, which the Versions sheet does not define.
        sheet(wb, "Schedules", SCHEDULE_HEADER,
                new String[] {profile, region, "3", "2030-01-01"},
                new String[] {profile, region, "3", "first of May"},
                new String[] {profile, region, "9", "2030-01-01"});

        ImportStatus status = importRegions(write(wb, "regions.xlsx"));

        RegionDto saved = regionService.getByCode(region, profile);
        assertThat(saved.getDescription()).isEqualTo("north");
        List<RegionVersionDto> versions = regionService.getRegionVersion(saved.getId());
        // Both versions are stored even though version 3 is inactive, because the region has at
        // least one active version.
        assertThat(versions).extracting(RegionVersionDto::getNumber).containsExactlyInAnyOrder("2", "3");
        assertThat(versions).filteredOn(RegionVersionDto::isActive).extracting(RegionVersionDto::getNumber).containsExactly("2");
        // A single stored schedule shows that the bad-date row and the unknown-version row were
        // dropped while the valid row was kept.
        assertThat(regionService.getRegionSchedule(saved.getId())).singleElement()
                .satisfies(s -> assertThat(s.getValidFrom().getTime()).isEqualTo(parseDay("2030-01-01").getTime()));
        // Errors are coded by sheet name and row; with the header counted as row 1, the bad date
        // is row 3 and version 9 is row 4.
        assertThat(status.getFilesStatus()).filteredOn(s -> s.getStatus() == FileImportStatus.Status.ERROR)
                .extracting(FileImportStatus::getCode)
                .containsExactlyInAnyOrder("Schedules - 3", "Schedules - 4");
    }

    @Test
    void regionWithoutActiveVersionGetsNoVersions() throws Exception {
        String profile = unique("RPROF");
        signIn("region-admin", profile);
        String region = unique("REG");
        XSSFWorkbook wb = new XSSFWorkbook();
        sheet(wb, "Regions", REGION_HEADER, new String[] {profile, region, "south"});
        // The Active cell "no" leaves the region with no active version, and the Schedules sheet
        // has only its header.
        sheet(wb, "Versions", VERSION_HEADER, new String[] {profile, region, "2", "inactive", "no"});
        sheet(wb, "Schedules", SCHEDULE_HEADER);

        ImportStatus status = importRegions(write(wb, "regions.xlsx"));

        // getByCode must return the region for getId to succeed, so the region row is stored even
        // though all of its versions are rejected.
        assertThat(regionService.getRegionVersion(regionService.getByCode(region, profile).getId())).isEmpty();
        assertThat(status.getFilesStatus()).extracting(FileImportStatus::getFaultInfo)
                .contains("A region has no active version", "No region versions");
    }

    @Test
    void userWithoutProfileWriteRightIsStopped() throws Exception {
        String profile = unique("RPROF");
        signIn("region-admin", profile);
        // The administrator sign-in sets up the profile; the plain user signed in afterwards is
        // the one the import is expected to refuse.
        signInPlainUser("region-plain", profile);
        String region = unique("REG");
        XSSFWorkbook wb = new XSSFWorkbook();
        sheet(wb, "Regions", REGION_HEADER, new String[] {profile, region, "east"});
        sheet(wb, "Versions", VERSION_HEADER, new String[] {profile, region, "1", "first", "true"});
        sheet(wb, "Schedules", SCHEDULE_HEADER);
        Path file = write(wb, "regions.xlsx");

        assertThatThrownBy(() -> importRegions(file)).isInstanceOf(MissingProfileRightsException.class);
        // The refusal happens before the region row is written, so the lookup finds nothing.
        assertThat(regionService.getByCode(region, profile)).isNull();
    }

    @Test
    void workbookWithOnlyTheRegionSheetIsRefused() throws Exception {
        String profile = unique("RPROF");
        signIn("region-admin", profile);
        String region = unique("REGONE");
        XSSFWorkbook wb = new XSSFWorkbook();
        // the versions and schedules sheets are missing
        sheet(wb, "Regions", REGION_HEADER, new String[] {profile, region, "west"});

        // A missing sheet does not throw; it is reported as a status entry instead.
        ImportStatus status = importRegions(write(wb, "regions.xlsx"));

        // Exactly one entry, raised in the VALIDATION phase, so the import stops before any row is
        // handled.
        assertThat(status.getFilesStatus()).singleElement().satisfies(s -> {
            assertThat(s.getPhase()).isEqualTo(FileImportStatus.Phase.VALIDATION);
            assertThat(s.getStatus()).isEqualTo(FileImportStatus.Status.ERROR);
            assertThat(s.getFaultInfo()).isEqualTo("Incorrect file format");
        });
        assertThat(regionService.getByCode(region, profile)).isNull();
    }
}
