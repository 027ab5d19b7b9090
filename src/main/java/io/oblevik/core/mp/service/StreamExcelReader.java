/*
 * Reads an XLSX package in three steps. readSheetName2Ids turns the workbook part into sheet ids,
 * readSharedStringsTable is read once, and that array is passed to processStream for each sheet;
 * countDataRows needs no shared strings. Every method goes through read(), which opens a StAX
 * reader from one factory with DTD support and external entities switched off. read() turns
 * XMLStreamException into IllegalArgumentException and closes the reader, which by StAX contract
 * leaves the caller's InputStream open. processStream and countDataRows share readRows, which
 * builds rows cell by cell and reports only rows with a non-empty value.
 */
package io.oblevik.core.mp.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Low-memory reader of the XML parts of an XLSX file (as handed out by POI's XSSFReader): the
 * workbook part, the shared strings table and sheet streams. Rows are streamed one by one as
 * String[]; a cell missing between two present ones reads as "". Cell values are the stored
 * values (numbers unformatted, booleans "TRUE"/"FALSE").
 */
@Slf4j
@Component
public class StreamExcelReader {

    /**
     * Namespace URI of the r:id attribute on sheet elements.
     */
    private static final String RELATIONSHIPS_NS =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /**
     * Built once and shared by every call.
     */
    private static final XMLInputFactory XML_FACTORY = createFactory();

    private static XMLInputFactory createFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // With DTDs and external entities disabled, document type declarations are not processed.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Sheet name to the sheet's relationship id (the id XSSFReader.getSheet expects), in workbook
     * order.
     */
    public Map<String, String> readSheetName2Ids(InputStream workbookData) {
        // Insertion order follows the workbook. A repeated sheet name replaces the earlier id but
        // keeps its original position.
        Map<String, String> result = new LinkedHashMap<>();
        read(workbookData, xml -> {
            while (xml.hasNext()) {
                // Matches on local name only, so the namespace prefix of the sheet element does
                // not matter.
                if (xml.next() == XMLStreamConstants.START_ELEMENT && "sheet".equals(xml.getLocalName())) {
                    String name = null;
                    String id = null;
                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        String local = xml.getAttributeLocalName(i);
                        // The name attribute counts only when it has no namespace; the
                        // relationship id is recognised by namespace URI or by the "r" prefix.
                        if ("name".equals(local) && isEmpty(xml.getAttributeNamespace(i))) {
                            name = xml.getAttributeValue(i);
                        } else if ("id".equals(local) && (RELATIONSHIPS_NS.equals(xml.getAttributeNamespace(i))
                                || "r".equals(xml.getAttributePrefix(i)))) {
                            id = xml.getAttributeValue(i);
                        }
                    }
                    // A sheet element missing either attribute is skipped.
                    if (name != null && id != null) {
                        result.put(name, id);
                    }
                }
            }
        });
        return result;
    }

    /**
     * The shared strings in index order; rich-text runs are joined, phonetic hints skipped.
     */
    public String[] readSharedStringsTable(InputStream sharedStringsData) {
        List<String> strings = new ArrayList<>();
        // A null stream gives an empty table, so any shared-string index later resolves to null.
        if (sharedStringsData == null) {
            return new String[0];
        }
        read(sharedStringsData, xml -> {
            // current is null outside an si element, so text found there is dropped.
            StringBuilder current = null;
            // A depth counter rather than a flag, so text inside nested rPh elements is also
            // skipped.
            int phoneticDepth = 0;
            while (xml.hasNext()) {
                int event = xml.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    switch (xml.getLocalName()) {
                        case "si" -> current = new StringBuilder();
                        case "rPh" -> phoneticDepth++;
                        case "t" -> {
                            // getElementText reads up to the closing t tag, so the loop never sees
                            // that END_ELEMENT. For example, runs "Ab" and "c" inside one si give
                            // "Abc".
                            String text = xml.getElementText();
                            if (current != null && phoneticDepth == 0) {
                                current.append(text);
                            }
                        }
                        default -> { }
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    // A string is added only at the end of its si, so its list position is its
                    // shared-string index.
                    if ("si".equals(xml.getLocalName()) && current != null) {
                        strings.add(current.toString());
                        current = null;
                    } else if ("rPh".equals(xml.getLocalName())) {
                        phoneticDepth--;
                    }
                }
            }
        });
        return strings.toArray(new String[0]);
    }

    /**
     * Streams the rows of a sheet to the handler, in sheet order, starting at the given 0-based
     * row index (1 skips the header row). Rows without any value are skipped. The rows before
     * firstRow go to onHeaderRow when the handler is an ExcelHeaderRowHandler.
     */
    public void processStream(InputStream sheet, String[] sharedStrings, int firstRow, ExcelRowHandler handler) {
        read(sheet, xml -> readRows(xml, sharedStrings, (index, row) -> {
            // With firstRow 1, the row at index 0 (r="1") goes to onHeaderRow and later rows go to
            // onRow. With firstRow 0 there are no header calls. A header row with no values is
            // never delivered.
            if (index >= firstRow) {
                handler.onRow(row);
            } else if (handler instanceof ExcelHeaderRowHandler headerHandler) {
                headerHandler.onHeaderRow(row);
            }
        }));
    }

    /**
     * Number of rows holding at least one value, not counting the header row. Shared strings are
     * not resolved here, so a cell holding a shared empty text counts as a value.
     */
    public int countDataRows(InputStream sheet) {
        // A one-element array acts as a mutable counter inside the lambda.
        int[] count = {0};
        read(sheet, xml -> readRows(xml, null, (index, row) -> {
            // Counts by row index, not by position: if row 1 is empty, every reported row is
            // counted; unresolved shared-string cells hold their index text, so they always count
            // as values.
            if (index >= 1) {
                count[0]++;
            }
        }));
        return count[0];
    }

    private interface RowConsumer {
        void accept(int rowIndex, String[] row);
    }

    private interface XmlWork {
        void run(XMLStreamReader xml) throws XMLStreamException;
    }

    private void read(InputStream in, XmlWork work) {
        XMLStreamReader xml = null;
        try {
            xml = XML_FACTORY.createXMLStreamReader(in);
            work.run(xml);
        } catch (XMLStreamException e) {
            throw new IllegalArgumentException("invalid spreadsheet content: " + e.getMessage(), e);
        } finally {
            // Only the XML reader is closed here; the stream belongs to the caller.
            if (xml != null) {
                try {
                    xml.close();
                } catch (XMLStreamException e) {
                    log.debug("closing xml reader failed", e);
                }
            }
        }
    }

    /**
     * sharedStrings may be null when only rows are counted (values then stay unresolved).
     */
    private void readRows(XMLStreamReader xml, String[] sharedStrings, RowConsumer consumer)
            throws XMLStreamException {
        // cells is null between rows, so cell events outside a row are ignored.
        List<String> cells = null;
        int rowIndex = -1;
        int nextColumn = 0;
        boolean hasValue = false;
        String cellType = null;
        int cellColumn = -1;
        String cellValue = null;
        while (xml.hasNext()) {
            int event = xml.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                switch (xml.getLocalName()) {
                    case "row" -> {
                        String r = xml.getAttributeValue(null, "r");
                        // The r attribute is 1-based. r="5" gives index 4, and a following row
                        // without r gets 5; because of the -1 start, a first row without r gets 0.
                        rowIndex = r != null ? Integer.parseInt(r) - 1 : rowIndex + 1;
                        cells = new ArrayList<>();
                        nextColumn = 0;
                        hasValue = false;
                    }
                    case "c" -> {
                        String ref = xml.getAttributeValue(null, "r");
                        // Without a reference, the cell takes the column after the previous cell
                        // in the same row.
                        cellColumn = ref != null ? columnIndex(ref) : nextColumn;
                        cellType = xml.getAttributeValue(null, "t");
                        cellValue = null;
                    }
                    // Only the last value read before the cell ends is kept.
                    case "v" -> cellValue = xml.getElementText();
                    case "t" -> {
                        // inline string: <is><t>...</t></is>, rich runs are appended
                        String text = xml.getElementText();
                        cellValue = cellValue == null ? text : cellValue + text;
                    }
                    default -> { }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                String name = xml.getLocalName();
                if ("c".equals(name) && cells != null) {
                    String value = resolve(cellType, cellValue, sharedStrings);
                    // Gaps are filled with "": cells A1 and C1 give ["a", "", "c"]. Missing cells
                    // after the last present one are not added, so row arrays can differ in
                    // length.
                    while (cells.size() < cellColumn) {
                        cells.add("");
                    }
                    cells.add(value == null ? "" : value);
                    nextColumn = cellColumn + 1;
                    // A cell whose resolved value is empty or missing stores "" and does not make
                    // the row count as having values.
                    hasValue |= value != null && !value.isEmpty();
                } else if ("row".equals(name) && cells != null) {
                    if (hasValue) {
                        consumer.accept(rowIndex, cells.toArray(new String[0]));
                    }
                    cells = null;
                } else if ("sheetData".equals(name)) {
                    // Parsing stops at the end of sheetData; later sheet parts are not read.
                    return;
                }
            }
        }
    }

    /**
     * Shared-string cells (t="s") are looked up by index, so raw "3" gives sharedStrings[3], while
     * an index outside the table gives null, which readRows stores as "". A non-numeric index
     * throws NumberFormatException, which read() does not wrap. Boolean cells map "1" to TRUE and
     * anything else to FALSE. All other types return the raw text.
     */
    private static String resolve(String type, String raw, String[] sharedStrings) {
        if (raw == null) {
            return null;
        }
        if ("s".equals(type)) {
            if (sharedStrings == null) {
                return raw;
            }
            int idx = Integer.parseInt(raw.trim());
            return idx >= 0 && idx < sharedStrings.length ? sharedStrings[idx] : null;
        }
        if ("b".equals(type)) {
            return "1".equals(raw.trim()) ? "TRUE" : "FALSE";
        }
        return raw;
    }

    /** "C7" gives 2, "AA1" gives 26. */
    static int columnIndex(String cellRef) {
        // Letters accumulate in base 26 with A=1; parsing stops at the first non-letter and one is
        // subtracted at the end. A reference with no leading letters gives -1.
        int col = 0;
        for (int i = 0; i < cellRef.length(); i++) {
            char ch = cellRef.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                col = col * 26 + (ch - 'A' + 1);
            } else if (ch >= 'a' && ch <= 'z') {
                col = col * 26 + (ch - 'a' + 1);
            } else {
                break;
            }
        }
        return col - 1;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
