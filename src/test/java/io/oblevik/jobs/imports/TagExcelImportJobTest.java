/*
 * Writes tag workbooks, or a zip of workbooks, runs MassTagImporter on the path and checks
 * TagService and the ImportStatus counters. The first test stores one tag beforehand with
 * tagService.add so the import has a known name to update, then imports a second workbook carrying
 * that tag's current values to see the row skipped. The other tests feed inputs that the importer
 * refuses during validation: a sheet with another name, an empty sheet, and a zip in which one
 * workbook has the wrong layout.
 */
package io.oblevik.jobs.imports;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ImportStatus.FileImportStatus;
import io.oblevik.core.imports.tag.MassTagImporter;
import io.oblevik.core.imports.tag.TagImportFacade;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.tag.TagService;

import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * I4: tags read from an Excel sheet; new names created, known names updated, unchanged ones
 * skipped; a file of another layout is refused before anything is saved.
 */
class TagExcelImportJobTest extends ExcelJobSupport {

    @Autowired
    TagImportFacade tagImportFacade;
    @Autowired
    TagService tagService;

    /**
     * A new importer is built for each call, so counters from one import never carry into the
     * next.
     */
    private ImportStatus importTags(Path file) throws Exception {
        MassTagImporter importer = new MassTagImporter(file.toString(), tagImportFacade, null);
        importer.processUploadedFile();
        return importer.getImportStatus();
    }

    @Test
    void createsUpdatesAndSkipsTags() throws Exception {
        signIn("tag-admin", null);
        String created = unique("TAGNEW");
        String known = unique("TAGOLD");
        // The tag that the second sheet row updates exists before the import, with the description
        // "old".
        TagDto existing = new TagDto();
        existing.setName(known);
        existing.setDescription("old");
        existing.setActive(true);
        tagService.add(existing);
        // Rows: a new tag with access control "yes" and an empty Active cell, an update of the
        // known tag, and a row with no name.
        XSSFWorkbook wb = new XSSFWorkbook();
        // columns found by their header texts, in another order than the default one
        sheet(wb, "Tags", new String[] {"Name", "Access control", "Description", "Active"},
                new String[] {created, "yes", "fresh tag", ""},
                new String[] {known, "no", "new text", "1"},
                new String[] {"", "", "row without a name", ""});

        ImportStatus status = importTags(write(wb, "tags.xlsx"));

        TagDto createdTag = tagService.get(created).orElseThrow();
        // The "yes" cell is read as true, and the empty Active cell still leaves the new tag
        // active.
        assertThat(createdTag.isAccessControl()).isTrue();
        assertThat(createdTag.isActive()).isTrue();
        assertThat(createdTag.getDescription()).isEqualTo("fresh tag");
        assertThat(tagService.get(known).orElseThrow().getDescription()).isEqualTo("new text");
        // One INFO entry for each named row; the nameless row adds neither an entry nor an error.
        assertThat(status.getFilesStatus()).extracting(FileImportStatus::getStatus)
                .containsExactly(FileImportStatus.Status.INFO, FileImportStatus.Status.INFO);
        assertThat(status.getErrorsCount()).isZero();

        // the same file again changes nothing: both rows are skipped
        XSSFWorkbook again = new XSSFWorkbook();
        // The values repeat what the first import stored for the known tag ("true" for the earlier
        // "1", "false" for "no"), in yet another column order, so its single row counts as
        // skipped.
        sheet(again, "Tags", new String[] {"Name", "Description", "Active", "Access control"},
                new String[] {known, "new text", "true", "false"});
        ImportStatus second = importTags(write(again, "tags.xlsx"));
        assertThat(second.getSkippedCount()).isEqualTo(1);
    }

    @Test
    void fileOfAnotherLayoutIsRefused() throws Exception {
        signIn("tag-admin", null);
        String name = unique("TAGREFUSED");
        XSSFWorkbook wb = new XSSFWorkbook();
        // The good workbook in the zip test has the same single Name column under a sheet called
        // Tags, so here only the sheet name makes the file unacceptable.
        sheet(wb, "Sheet1", new String[] {"Name"}, new String[] {name});

        ImportStatus status = importTags(write(wb, "tags.xlsx"));

        assertThat(status.getFilesStatus()).singleElement().satisfies(s -> {
            assertThat(s.getPhase()).isEqualTo(FileImportStatus.Phase.VALIDATION);
            assertThat(s.getFaultInfo()).isEqualTo("Incorrect file format");
        });
        // The refused file stores nothing.
        assertThat(tagService.get(name)).isEmpty();
    }

    @Test
    void fileWithAnEmptyFirstSheetIsRefused() throws Exception {
        signIn("tag-admin", null);
        XSSFWorkbook wb = new XSSFWorkbook();
        // not even a header row
        sheet(wb, "Tags");

        ImportStatus status = importTags(write(wb, "tags.xlsx"));

        assertThat(status.getFilesStatus()).singleElement().satisfies(s -> {
            assertThat(s.getPhase()).isEqualTo(FileImportStatus.Phase.VALIDATION);
            assertThat(s.getStatus()).isEqualTo(FileImportStatus.Status.ERROR);
            assertThat(s.getFaultInfo()).isEqualTo("Incorrect file format");
        });
    }

    @Test
    void zipWithOneFileOfAnotherLayoutImportsNothing() throws Exception {
        signIn("tag-admin", null);
        String name = unique("TAGZIP");
        XSSFWorkbook good = new XSSFWorkbook();
        sheet(good, "Tags", new String[] {"Name"}, new String[] {name});
        XSSFWorkbook bad = new XSSFWorkbook();
        sheet(bad, "Sheet1", new String[] {"Name"}, new String[] {name + "_B"});
        // The zip is written by hand and closed by try-with-resources before the import opens it.
        Path zip = java.nio.file.Files.createTempFile("tags", ".zip");
        try (var out = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(zip))) {
            byte[] goodBytes = bytes(good);
            // Good and bad workbooks sit in separate folders, and a __MACOSX/._ entry repeats the
            // good bytes.
            for (Object[] entry : new Object[][] {{"a/good.xlsx", goodBytes}, {"b/bad.xlsx", bytes(bad)}, {"__MACOSX/._good.xlsx", goodBytes}}) {
                out.putNextEntry(new java.util.zip.ZipEntry((String) entry[0]));
                out.write((byte[]) entry[1]);
                out.closeEntry();
            }
        }

        ImportStatus status = importTags(zip);

        // Two files are counted, so the __MACOSX entry is not run as a workbook.
        assertThat(status.getHowManyToExecute()).isEqualTo(2);
        assertThat(status.getErrorsCount()).isEqualTo(1);
        // The one error from the bad workbook keeps the good workbook's tag from being stored, so
        // a zip is imported all or nothing.
        assertThat(tagService.get(name)).isEmpty();
    }
}
