/*
 * Reads test elements from an Excel workbook stream by handing its sheets to an import service,
 * and each subclass chooses the name of the data sheet. read opens the package, locates the data
 * sheet and counts its data rows. It then streams the CONFIG sheet and afterwards the data sheet,
 * each together with the shared strings, through the service into the caller's handler. The
 * handler is told of success with the total or of failure with a count, and the input stream is
 * closed in every case.
 */
package io.oblevik.core.mp.test.packaging.reader;

import static io.oblevik.core.mp.test.packaging.TestUtils.SHEET_CONFIG_NAME;

import io.oblevik.core.mp.service.test.TestElementImportService;
import io.oblevik.core.mp.service.test.TestElementReadingHandler;
import io.oblevik.core.mp.test.packaging.Closable;
import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractReader implements Closable {

    private final TestElementImportService importService;

    @Autowired
    protected AbstractReader(TestElementImportService importService) {
        this.importService = importService;
    }

    protected abstract String getResultSheetName();

    /**
     * An ImportException is reported with a read count of 0 and any other exception with -1; with
     * a null handler, failures are only logged.
     */
    public void read(InputStream input, TestElementReadingHandler handler, String profileCode) {
        try {
            processRead(input, handler, profileCode);
        } catch (ImportException e) {
            log.error("", e);
            readingFailed(handler, e, 0);
        } catch (Exception e) {
            log.error("", e);
            readingFailed(handler, e, -1);
        } finally {
            closeQuietly(input, log);
        }
    }

    private void processRead(InputStream input, TestElementReadingHandler handler, String profileCode)
            throws IOException, OpenXML4JException {
        XSSFReader reader = createXSSFReader(input);
        String dataSheetId = getDataSheetId(reader);
        // This counted total is passed both to data reading and to the success callback, so the
        // success count is the counted row total rather than a tally of rows handled.
        int total = getTotalValue(reader, dataSheetId);
        log.debug("Reading test cases started, total: {}", total);
        startRead(handler, total, reader, dataSheetId, profileCode);
        readingSucceed(handler, total);
        log.debug("Reading test cases finished");
    }

    private void readingFailed(TestElementReadingHandler handler, Throwable e, int readCount) {
        if (handler != null) {
            handler.readingFailed(e, readCount);
        }
    }

    private void readingSucceed(TestElementReadingHandler handler, int readCount) {
        if (handler != null) {
            handler.readingSucceed(readCount);
        }
    }

    /**
     * The sheet is validated by looking up its name in the workbook data, and the returned id is
     * what reader.getSheet is later given.
     */
    private String getDataSheetId(XSSFReader reader) throws IOException, InvalidFormatException {
        InputStream workbookInputStream = reader.getWorkbookData();
        return importService.validateExcelBySheetName(workbookInputStream, getResultSheetName());
    }

    private int getTotalValue(XSSFReader reader, String dataSheetId)
            throws IOException, InvalidFormatException {
        // The sheet stream is closed after counting, and processSharedStrings opens the sheet
        // again for the actual read.
        try (InputStream dataSheetStream = reader.getSheet(dataSheetId)) {
            return importService.countDataRows(dataSheetStream);
        }
    }

    private XSSFReader createXSSFReader(InputStream input) throws IOException, OpenXML4JException {
        OPCPackage pkg = OPCPackage.open(input);
        return new XSSFReader(pkg);
    }

    private void startRead(TestElementReadingHandler handler, int total,
                           XSSFReader reader, String dataSheetId,
                           String profileCode)
            throws IOException, InvalidFormatException {
        String confSheetId = getConfigSheetId(reader);
        // Config is read first, signalled by a null total, so the CONFIG sheet reaches the handler
        // before any data rows.
        processSharedStrings(handler, null, reader, confSheetId, profileCode);
        processSharedStrings(handler, total, reader, dataSheetId, profileCode);
    }

    private void processSharedStrings(TestElementReadingHandler handler, Integer total,
                                      XSSFReader reader, String dataSheetId,
                                      String profileCode) throws IOException, InvalidFormatException {
        // Each pass opens fresh shared-strings and sheet streams and closes both when it finishes.
        try (InputStream sharedStringsStream = reader.getSharedStringsData();
             InputStream dataSheetStream = reader.getSheet(dataSheetId)) {
            readData(handler, total, dataSheetStream, sharedStringsStream, profileCode);
        }
    }

    private String getConfigSheetId(XSSFReader reader) throws IOException, InvalidFormatException {
        InputStream workbookInputStream = reader.getWorkbookData();
        return importService.validateExcelBySheetName(workbookInputStream, SHEET_CONFIG_NAME);
    }

    private void readData(TestElementReadingHandler handler, Integer total,
                          InputStream dataSheetStream, InputStream sharedStringsStream,
                          String profileCode) {
        // A null total selects config reading; any non-null total, including 0, selects data
        // reading.
        if (total != null) {
            importService.readData(dataSheetStream, sharedStringsStream, handler, total, profileCode);
        } else {
            importService.readConfig(dataSheetStream, sharedStringsStream, handler);
        }
    }

}
