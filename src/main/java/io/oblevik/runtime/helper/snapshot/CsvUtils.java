package io.oblevik.runtime.helper.snapshot;

import com.univocity.parsers.common.processor.BeanListProcessor;
import com.univocity.parsers.common.processor.BeanWriterProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Shared CSV settings of the snapshot files: ';' delimits, '#' starts a comment row, lines end with '\n'.
 * The matrix files are written without quoting (their values have ';' and line breaks encoded).
 */
public final class CsvUtils {

    public static final char DELIMITER = ';';
    public static final char COMMENT = '#';
    public static final String LINE_SEPARATOR = "\n";

    private CsvUtils() {
    }

    public static CsvWriter getCsvWriter(Writer out, Class<?> beanType) {
        CsvWriterSettings settings = writerSettings();
        settings.setRowWriterProcessor(new BeanWriterProcessor<>(beanType));
        settings.setHeaderWritingEnabled(false);
        return new CsvWriter(out, settings);
    }

    public static CsvWriter getSkipQuoteCsvWriter(Writer out) {
        CsvWriterSettings settings = writerSettings();
        settings.setQuotationTriggers();
        settings.setQuoteEscapingEnabled(false);
        settings.getFormat().setQuote('\0');
        return new CsvWriter(out, settings);
    }

    /**
     * Reads the rows written by {@link #getCsvWriter(Writer, Class)} (comment row and header row included).
     */
    public static <T> List<T> readBeans(Reader in, Class<T> beanType) {
        BeanListProcessor<T> processor = new BeanListProcessor<>(beanType);
        CsvParserSettings settings = new CsvParserSettings();
        settings.getFormat().setDelimiter(DELIMITER);
        settings.getFormat().setComment(COMMENT);
        settings.getFormat().setLineSeparator(LINE_SEPARATOR);
        settings.setHeaderExtractionEnabled(true);
        settings.setIgnoreLeadingWhitespaces(false);
        settings.setIgnoreTrailingWhitespaces(false);
        settings.setProcessor(processor);
        new CsvParser(settings).parse(in);
        return processor.getBeans();
    }

    private static CsvWriterSettings writerSettings() {
        CsvWriterSettings settings = new CsvWriterSettings();
        settings.getFormat().setDelimiter(DELIMITER);
        settings.getFormat().setComment(COMMENT);
        settings.getFormat().setLineSeparator(LINE_SEPARATOR);
        // values are written as they are, surrounding spaces included
        settings.setIgnoreLeadingWhitespaces(false);
        settings.setIgnoreTrailingWhitespaces(false);
        return settings;
    }
}
