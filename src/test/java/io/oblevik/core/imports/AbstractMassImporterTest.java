/*
 * Drives AbstractMassImporter through a small text importer over zip archives and single files.
 * processUploadedFile checks each file with isIncorrectFileFormat before importing it, and
 * handleResult then finishes the status. The tests check which entries are imported, the names
 * they are reported under, and that global validation imports nothing when one file fails.
 */
package io.oblevik.core.imports;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractMassImporterTest {

    /**
     * Accepts files whose content starts with "ok"; records what it imports.
     */
    private static class TextImporter extends AbstractMassImporter {
        /**
         * Name=content strings in import order, compared by the tests.
         */
        private final List<String> imported = new ArrayList<>();
        /**
         * Status captured in handleResult after the base class has finished it.
         */
        private ImportStatus handled;

        TextImporter(String uploadedFilename) {
            // The result callback ignores its result; GLOBAL makes every file pass validation
            // before any is imported, as the second test shows.
            super(uploadedFilename, result -> { }, ValidationLevel.GLOBAL);
        }

        @Override
        public void handleResult() {
            super.handleResult();
            handled = importStatus;
        }

        @Override
        protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
            try (InputStream in = zipFile.getInputStream(entry)) {
                // Only the base name is kept, so folder/a.xlsx is recorded as a.xlsx.
                imported.add(Path.of(fileName).getFileName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Recorded under the file name the base class passes; the first test expects a.xlsx
            // here for the entry folder/a.xlsx.
            importStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(fileName, entry.getName()));
        }

        @Override
        protected void importData(String fileName) throws IOException {
            // A single file is read from disk by its full path, and only its base name goes into
            // the record.
            imported.add(Path.of(fileName).getFileName() + "=" + Files.readString(Path.of(fileName)));
            importStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(fileName, null));
        }

        @Override
        protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
            try {
                // The whole stream is read, but only its start decides: "ok a" passes and "broken"
                // does not.
                if (new String(stream.readAllBytes(), StandardCharsets.UTF_8).startsWith("ok")) {
                    return false;
                }
            } catch (IOException e) {
                // rejected below
            }
            // A rejection records an ERROR in the VALIDATION phase with the message bad, which the
            // second test reads back through getErrors.
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename, "bad", false,
                    ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            return true;
        }

        /**
         * These tests do not need progress updates.
         */
        @Override
        protected void updateImportStatus(String fileName, int totalCount) {
        }

        @Override
        protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        }
    }

    private static Path zip(Path dir, String... namesAndContents) throws IOException {
        Path zip = dir.resolve("upload.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Every archive starts with a directory entry, which must not be imported as a file.
            out.putNextEntry(new ZipEntry("folder/"));
            out.closeEntry();
            // Arguments come in name and content pairs.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void importsEveryFileOfAZipUnderItsOwnName(@TempDir Path dir) throws Exception {
        // The __MACOSX entry holds content that would fail validation and, under GLOBAL, block the
        // whole import, so the expected result shows that it is skipped and not validated.
        TextImporter importer = new TextImporter(zip(dir, "folder/a.xlsx", "ok a", "b.xlsx", "ok b", "__MACOSX/._a.xlsx", "junk").toString());

        importer.processUploadedFile();
        importer.handleResult();

        assertThat(importer.imported).containsExactly("a.xlsx=ok a", "b.xlsx=ok b");
        assertThat(importer.handled.isFinished()).isTrue();
        // Two executed files, because neither the folder entry nor the __MACOSX entry counts.
        assertThat(importer.handled.getHowManyExecuted()).isEqualTo(2);
        assertThat(importer.handled.getFilesStatus()).extracting(ImportStatus.FileImportStatus::getFilename)
                .containsExactly("a.xlsx", "b.xlsx");
    }

    @Test
    void globalValidationImportsNothingWhenOneFileIsRejected(@TempDir Path dir) throws Exception {
        TextImporter importer = new TextImporter(zip(dir, "a.xlsx", "ok a", "b.xlsx", "broken").toString());

        importer.processUploadedFile();

        // a.xlsx passed validation but is not imported either.
        assertThat(importer.imported).isEmpty();
        assertThat(importer.getImportStatus().getErrors("b.xlsx")).isEqualTo("bad");
    }

    @Test
    void importsASingleUploadedFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("users.xlsx"), "ok single");
        TextImporter importer = new TextImporter(file.toString());

        importer.processUploadedFile();

        assertThat(importer.imported).containsExactly("users.xlsx=ok single");
        // A single file counts as one succeeded import.
        assertThat(importer.getImportStatus().getSucceededCount()).isEqualTo(1);
    }
}
