package io.oblevik.core.imports;

import io.oblevik.core.exception.rights.MissingProfileRightsException;
import io.oblevik.core.exception.rights.MissingRightsException;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Drives the import of an uploaded file: either one file, or a zip whose files are imported one
 * after another. All files are first checked with isIncorrectFileFormat; when one is rejected
 * none is imported. Then each is imported with importData / importDataFromZipEntry. Zip entries
 * are extracted to a temporary folder under their own base name, and that path is the fileName
 * the hooks receive.
 */
public abstract class AbstractMassImporter extends AbstractImporter {

    private static final String ZIP_EXTENSION = "zip";

    /**
     * Only GLOBAL exists: all files are checked before any is imported.
     */
    private final ValidationLevel validationLevel;

    protected AbstractMassImporter(String uploadedFilename, ImportResultHandler handler, ValidationLevel validationLevel) {
        super(uploadedFilename, handler);
        this.validationLevel = validationLevel;
    }

    protected abstract void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException, MissingProfileRightsException;

    protected abstract void importData(String fileName) throws IOException, MissingProfileRightsException;

    public void processUploadedFile() throws IOException, InterruptedException, MissingRightsException {
        log.debug("processing uploaded file: {}, validation: {}", uploadedFilename, validationLevel);
        if (ZIP_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(uploadedFilename))) {
            processZipFile();
        } else {
            processSingleFile();
        }
    }

    private void processSingleFile() throws IOException, InterruptedException, MissingProfileRightsException {
        importStatus.setHowManyToExecute(1);
        updateStatusDuringValidation(1, 1, uploadedFilename);
        if (isRejected(uploadedFilename) || stopRequested()) {
            return;
        }
        updateImportStatus(uploadedFilename, 1);
        importFile(uploadedFilename, () -> importData(uploadedFilename));
    }

    private void processZipFile() throws IOException, InterruptedException, MissingProfileRightsException {
        Path tempDir = Files.createTempDirectory("mass-import");
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            List<ExtractedEntry> entries = extractEntries(zipFile, tempDir);
            importStatus.setHowManyToExecute(entries.size());
            boolean anyRejected = false;
            for (int i = 0; i < entries.size(); i++) {
                if (stopRequested()) {
                    return;
                }
                updateStatusDuringValidation(i + 1, entries.size(), entries.get(i).path);
                anyRejected |= isRejected(entries.get(i).path);
            }
            if (anyRejected) {
                log.info("{} has rejected files, nothing imported", uploadedFilename);
                return;
            }
            for (ExtractedEntry entry : entries) {
                if (stopRequested()) {
                    return;
                }
                updateImportStatus(entry.path, entries.size());
                importFile(entry.path, () -> importDataFromZipEntry(zipFile, entry.zipEntry, entry.path));
            }
        } finally {
            FileUtils.deleteQuietly(tempDir.toFile());
        }
    }

    /**
     * Folders and hidden or system files (e.g. __MACOSX/…, .DS_Store) are left out.
     */
    private List<ExtractedEntry> extractEntries(ZipFile zipFile, Path tempDir) throws IOException {
        List<ExtractedEntry> entries = new ArrayList<>();
        for (ZipEntry entry : zipFile.stream().toList()) {
            String baseName = FilenameUtils.getName(entry.getName());
            if (entry.isDirectory() || StringUtils.isBlank(baseName) || baseName.startsWith(".")
                    || entry.getName().startsWith("__MACOSX")) {
                continue;
            }
            // entries of different folders may share a base name
            Path target = tempDir.resolve(String.valueOf(entries.size())).resolve(baseName);
            Files.createDirectories(target.getParent());
            try (InputStream in = zipFile.getInputStream(entry)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            entries.add(new ExtractedEntry(entry, target.toString()));
        }
        return entries;
    }

    private boolean isRejected(String fileName) throws IOException {
        boolean rejected;
        try (InputStream stream = new FileInputStream(fileName)) {
            rejected = isIncorrectFileFormat(stream, fileName);
        }
        if (!rejected) {
            importStatus.addPositiveValidation();
        }
        return rejected;
    }

    /**
     * A read failure of one file is recorded as its error and the next file goes on; missing
     * rights stop the whole import.
     */
    private void importFile(String fileName, FileImport fileImport) throws MissingProfileRightsException {
        try {
            fileImport.run();
        } catch (IOException e) {
            log.error("import of {} failed", fileName, e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(fileName, e, Messages.message("import.fileError"),
                    ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
        } finally {
            importStatus.incrementHowManyExecuted();
        }
    }

    /**
     * True when the user stopped the import (importStatus interrupted): the remaining files are
     * left alone. An interrupted thread ends the import with InterruptedException.
     */
    private boolean stopRequested() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            importStatus.setInterrupted(true);
            throw new InterruptedException("import of " + uploadedFilename + " interrupted");
        }
        return importStatus.isInterrupted();
    }

    @FunctionalInterface
    private interface FileImport {
        void run() throws IOException, MissingProfileRightsException;
    }

    private record ExtractedEntry(ZipEntry zipEntry, String path) {
    }
}
