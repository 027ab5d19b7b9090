/*
 * Drives the import of one xlsx file. importSingleFile opens the stream as an OPC package and asks
 * the extractor for the sheet layout; when it is valid, it hands the result to a subclass-supplied
 * ParameterImporter while the package is still open. Every failure is logged, becomes an
 * IMPORT-phase error on the shared ImportStatus and, when breakIfError is set, is rethrown as
 * ImportException to stop the run. Faults are kept to one per file name through
 * failedXLSXFileNames, which lives as long as the instance.
 */
package io.oblevik.core.imports.parameter.excel;

import com.google.common.base.Throwables;

import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.exception.UnsupportedExcelCellTypeException;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.slf4j.Logger;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;
import static org.slf4j.LoggerFactory.getLogger;

@RequiredArgsConstructor
public abstract class ParameterExcelImportTemplate {

    private final Logger log = getLogger(getClass());

    protected final ParameterExcelDataExtractor dataExcelExtractor;
    private final boolean breakIfError;
    protected final ImportStatus importStatus;
    protected final IntegerProgressListener detailProgressListener;

    /**
     * Names of files for which a fault was already reported, so that each file is reported only once
     * */
    private final Set<String> failedXLSXFileNames = new HashSet<>();

    /**
     * Takes the listener, status and break flag from the properties object. The same ImportStatus
     * is later passed to the extractor, so its validation faults and these import faults end up in
     * one place.
     */
    protected ParameterExcelImportTemplate(ParameterExcelDataExtractor dataExcelExtractor, ExcelImportProperties importProperties) {
        this.dataExcelExtractor = dataExcelExtractor;
        this.detailProgressListener = importProperties.getDetailProgressListener();
        this.importStatus = importProperties.getImportStatus();
        this.breakIfError = importProperties.isBreakIfError();
    }

    void importSingleFile(InputStream stream, String filename, ParameterImporter parameterImporter) {
        // The try-with-resources closes the package only after the importer has run, which matters
        // because ParameterExcelData's reader reads from this package.
        try (OPCPackage pkg = OPCPackage.open(stream)) {
            dataExcelExtractor
                .extractExcelMetadata(pkg, filename, importStatus, this::isAlreadyAnyFaultAdded)
                .ifPresent(data -> importParameter(filename, data, parameterImporter));
        }
        catch (ImportException | UnsupportedExcelCellTypeException e) {
            // An ImportException thrown by a nested handler with breakIfError set lands here too.
            // Its second addFault is skipped because the file name is already recorded, and it is
            // rethrown once more as a new ImportException with the same message.
            log.error("", e);
            // The cause is stored when there is one, so the underlying error is reported rather
            // than its wrapper.
            addFault(filename, e.getCause() != null ? e.getCause() : e, e.getMessage());
            if (breakIfError) {
                throw new ImportException(e.getMessage());
            }
        }
        catch (IOException ex) {
            catchInputOutPutError(filename, ex);
        }
        catch (OpenXML4JException ex) {
            log.error("", ex);
            // The message is the current row text, a comma and the unknown-error text, not the
            // exception's own message.
            String error = concatImportStatusError();
            addFault(filename, ex, error);
            if (breakIfError) {
                throw new ImportException(error);
            }
        }
        catch (Exception ex) {
            handleGenericException(filename, ex);
        }
    }

    /**
     * Handles only the checked IOException and InvalidFormatException the importer declares.
     * Unchecked exceptions propagate to importSingleFile's handlers.
     */
    private void importParameter(String filename, ParameterExcelData data, ParameterImporter parameterImporter) {
        log.debug("importing parameter from file:{}", filename);
        try {
            parameterImporter.accept(data);
        }
        catch (IOException e) {
            catchInputOutPutError(filename, e);
        }
        catch (InvalidFormatException e) {
            handleInvalidFormatException(filename, e);
        }
    }

    private void handleGenericException(String filename, Exception ex) {
        log.error("", ex);
        String msg = buildImportDataGenericExceptionMessage(ex);
        addFault(filename, ex.getCause() != null ? ex.getCause() : ex, msg);
        if (breakIfError) {
            throw new ImportException(msg);
        }
    }

    private String concatImportStatusError() {
        return message(
            "common.row",
            importStatus.getCurrentFileRow()
        ) + "," + message("parametrization.parameters.import.error.unknownError");
    }

    private void handleInvalidFormatException(String filename, InvalidFormatException ex) {
        log.error("", ex);
        addFault(filename, ex, message("parametrization.parameters.import.error.incorrectXlsxFileFormat"));
        if (breakIfError) {
            throw new ImportException(message("parametrization.parameters.import.error.incorrectXlsxFileFormat"));
        }
    }

    protected ExcelParameterDto getParameterDefinition(
            XSSFReader reader,
            String[] sharedStrings,
            String configSheetId,
            String currentProfileCode
    ) throws IOException, InvalidFormatException {
        return dataExcelExtractor.extractParameterDefinition(reader, configSheetId, sharedStrings, currentProfileCode);
    }

    /**
     * Example: at row 12 with a blank message and a root cause reading "bad date", the result is
     * the row text for 12 followed by ", bad date". If both messages are null, only the row text
     * remains.
     */
    private String buildImportDataGenericExceptionMessage(Exception ex) {
        StringBuilder sb = new StringBuilder();
        sb.append(message("common.row", importStatus.getCurrentFileRow()));
        String msg = ex.getMessage();
        if (StringUtils.isBlank(msg)) {
            msg = Throwables.getRootCause(ex).getMessage();
        }
        if (msg != null) {
            sb.append(", ").append(msg);
        }
        return sb.toString();
    }

    /**
     * Only the first fault for a file name is written; later ones for the same name are dropped
     * even when their exception or text differs.
     */
    protected void addFault(String filename, Throwable ex, String faultInfo) {
        if (!isAlreadyAnyFaultAdded(filename)) {
            ImportStatus.FileImportStatus fileStatus = new ImportStatus.FileImportStatus(
                FilenameUtils.getName(filename),
                ex,
                faultInfo,
                ImportStatus.FileImportStatus.Phase.IMPORT,
                ImportStatus.FileImportStatus.Status.ERROR
            );
            importStatus.addFileStatus(fileStatus);
        }
    }

    /**
     * Works as check-and-mark: the first call for a name returns false and records the name, so
     * calling it already claims the file, and every later call returns true.
     */
    private boolean isAlreadyAnyFaultAdded(String filename) {
        if (failedXLSXFileNames.contains(filename)) {
            return true;
        }
        failedXLSXFileNames.add(filename);
        return false;
    }

    private void catchInputOutPutError(String filename, IOException ex) {
        log.error("", ex);
        addFault(filename, ex, message("parametrization.parameters.import.error.inputOutputError"));
        if (breakIfError) {
            throw new ImportException(message("parametrization.parameters.import.error.inputOutputError"));
        }
    }

    /**
     * Lets the importer throw the checked I/O and format exceptions that importParameter turns
     * into faults.
     */
    @FunctionalInterface
    protected interface ParameterImporter {
        void accept(ParameterExcelData data) throws IOException, InvalidFormatException;
    }
}
