/*
 * Drives a mass import of region data from Excel workbooks, read either as plain files or as zip
 * entries, through hooks that AbstractMassImporter calls. Each file is first checked with
 * RegionExcelValidator; a failed check or an I/O error records a validation-phase error for that
 * file. Each readable stream goes to the configured RegionExcelReader together with a new
 * MassRegionProcessor that carries the file name, the shared importStatus, the override settings
 * and the import service. Progress goes to an optional ProgressListener, and the Configuration
 * factories fix the override flags.
 */
package io.oblevik.core.imports.region;

import io.oblevik.core.exception.rights.MissingProfileRightsException;
import io.oblevik.core.imports.AbstractImporter;
import io.oblevik.core.imports.AbstractMassImporter;
import io.oblevik.core.imports.ImportResultHandler;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.core.superpack.imports.MassImporter;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

@Slf4j
public class MassRegionImporter extends AbstractMassImporter implements MassImporter {
	/**
	 * Logged with the exception when reading a file for the format check fails.
	 */
	private static final String ERROR_MSG_PREFIX = "region imports";
	@Setter
	private ProgressListener progressListener;
	private MassRegionImportService massRegionImportService;
    private final RegionExcelReader reader;
    private final OverrideActionConfiguration overrideConfiguration;

	public MassRegionImporter(Configuration configuration, MassRegionImportService massRegionImportService) {
		// The validation level is fixed at GLOBAL for every region import.
		super(configuration.getUploadedFilename(), configuration.getHandler(), AbstractImporter.ValidationLevel.GLOBAL);
		this.reader = configuration.getReader();
		this.overrideConfiguration = configuration.getOverrideConfiguration();
        this.massRegionImportService = massRegionImportService;
    }
	
	@Override
	protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException, MissingProfileRightsException {
		// The entry stream is closed once reading returns or throws.
		try (InputStream stream = zipFile.getInputStream(entry)) {
			importData(stream, fileName);
		}
	}

	@Override
	protected void importData(String fileName) throws IOException, MissingProfileRightsException {
		try (FileInputStream stream = new FileInputStream(fileName)) {
			importData(stream, fileName);
		} catch (FileNotFoundException e) {
			log.warn("could not find file:{}", fileName, e);
		}
	}
	
	private void importData(InputStream stream, String fileName) throws IOException, MissingProfileRightsException {
		// Once importStatus is interrupted, further files are opened but not read; the callers'
		// try-with-resources still close them.
		if(!importStatus.isInterrupted()) {
			// A new processor per file ties its results to that file name, while importStatus is
			// shared across all files.
			reader.loadData(stream, new MassRegionProcessor(fileName, importStatus, overrideConfiguration, massRegionImportService));
		}
	}

	@Override
	public boolean isDetailProgressActive() {
		return false;
	}

	@Override
	public void setDetailProgressListener(IntegerProgressListener progressListener) {
		
	}

	@Override
	public boolean showFinishResults() {
		return true;
	}

	@Override
	public String getObjectHeader() {
		return "region.import.result.position";
	}

	@Override
	protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
		RegionExcelValidator validator = new RegionExcelValidator();
		try (InputStream xlsInputStream = stream) {
			if (!validator.isFileCorrect(xlsInputStream)) {
				importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.incorrectFileFormat"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
			} else {
				// Only a correct format returns false; every other path falls through to true.
				return false;
			}
		} catch (IOException e) {
			log.error(ERROR_MSG_PREFIX, e);
			importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.fileError"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
		}
		return true;
	}

	@Override
	protected void updateImportStatus(String fileName, int totalCount) {
		// Without a listener, progress updates are dropped.
		if (progressListener != null) {
			progressListener.nextFile(fileName, totalCount);
		}
	}

	@Override
	protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
		if (progressListener != null) {
			// Validation progress shows the base file name with its position, activeFile of
			// howManyEntries.
			progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename), activeFile, howManyEntries));
		}
	}

	/**
	 * Immutable bundle of importer settings. The private constructor forces use of the factories,
	 * which build the OverrideActionConfiguration from two flags.
	 */
	@Getter
	@AllArgsConstructor(access=AccessLevel.PRIVATE)
	public static class Configuration {
		private final String uploadedFilename;
		private final RegionExcelReader reader;
		private final ImportResultHandler handler;
		private final OverrideActionConfiguration overrideConfiguration;

		public static Configuration createConfiguration(String uploadedFilename, RegionExcelReader reader,
				ImportResultHandler handler, boolean overrideRegions, boolean overrideVersions) {
			return new Configuration(uploadedFilename, reader, handler, new OverrideActionConfiguration(overrideRegions, overrideVersions));
		}

		/**
		 * Overrides both existing regions and existing versions.
		 */
		public static Configuration createOverrideConfiguration(String uploadedFilename, RegionExcelReader reader,
				ImportResultHandler handler) {
			return createConfiguration(uploadedFilename, reader, handler, true, true);
		}
	}
}
