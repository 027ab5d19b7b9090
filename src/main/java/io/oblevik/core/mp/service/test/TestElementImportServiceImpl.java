/*
 * Imports test elements from spreadsheet parts through StreamExcelReader. The sheet lookup reads
 * the workbook's sheet-name-to-id map and rejects unknown names. Data and configuration reading
 * both load the shared strings table first and then stream the sheet through a row handler: data
 * rows go to ReadDataEntryRowHandlerImpl, which also gets the domain cache and perspective
 * provider, and configuration rows go to ReadConfigEntryRowHandlerImpl. Results reach the caller
 * only through the supplied TestElementReadingHandler.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.service.StreamExcelReader;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TestElementImportServiceImpl implements TestElementImportService {

    private StreamExcelReader streamExcelReader;
    private PerspectiveProvider perspectiveProvider;
    private DomainCacheService dcService;

    @Autowired
    public TestElementImportServiceImpl(StreamExcelReader streamExcelReader,
                                        DomainCacheService dcService,
                                        PerspectiveProvider perspectiveProvider) {
        this.streamExcelReader = streamExcelReader;
        this.perspectiveProvider = perspectiveProvider;
        this.dcService = dcService;
    }

    @Override
    public String validateExcelBySheetName(InputStream workbookStream, String sheetName) {

        // The workbook stream is consumed here, so the caller needs a fresh stream for any further
        // read of the workbook.
        var sheetsNameAndIds = streamExcelReader.readSheetName2Ids(workbookStream);
        if (!sheetsNameAndIds.containsKey(sheetName)) {
            // A missing sheet fails with MissingExcelSheetImportException rather than returning
            // null.
            throw new MissingExcelSheetImportException(sheetName);
        }

        return sheetsNameAndIds.get(sheetName);
    }

    @Override
    public int countDataRows(InputStream dataSheetStream) {
        return streamExcelReader.countDataRows(dataSheetStream);
    }

    @Override
    public void readData(InputStream dataSheetStream, InputStream sharedStringsStream,
                         TestElementReadingHandler testElementReadingHandler, int total, String profileCode) {
        // The shared strings table is built before the sheet is processed and handed to
        // processStream so the row handler can resolve string cells against it.
        var tableStrings = streamExcelReader.readSharedStringsTable(sharedStringsStream);
        // A new row handler is created per call, carrying the expected total and profile code for
        // this import only.
        streamExcelReader.processStream(dataSheetStream, tableStrings, 1,
                new ReadDataEntryRowHandlerImpl(total, profileCode,
                        testElementReadingHandler, dcService, this.perspectiveProvider));
    }

    @Override
    public void readConfig(InputStream dataSheetStream, InputStream sharedStringsStream,
                           TestElementReadingHandler testElementReadingHandler) {
        var tableStrings = streamExcelReader.readSharedStringsTable(sharedStringsStream);
        streamExcelReader.processStream(dataSheetStream, tableStrings, 1,
                new ReadConfigEntryRowHandlerImpl(testElementReadingHandler));
    }
}
