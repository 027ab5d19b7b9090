/*
 * Checks the writers and reader of CsvUtils. A schedule bean written with a comment row and
 * headers must read back with the same values, and the skip-quote writer must copy values
 * verbatim. The expected texts show ';' as the delimiter, '#' starting comment rows and '\n'
 * ending lines.
 */
package io.oblevik.runtime.helper.snapshot;

import com.univocity.parsers.csv.CsvWriter;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class CsvUtilsTest {

    @Test
    void scheduleRoundTrip() {
        RegionScheduleModel row = new RegionScheduleModel();
        row.setNumber("2");
        // The leading space, the delimiter ';' and the double quotes must all survive the round
        // trip, so the writer has to quote this value and the reader must not trim it.
        row.setDescription(" spring; \"new\" rates");
        row.setValidFrom(new Date(1_700_000_000_000L));
        StringWriter out = new StringWriter();

        CsvWriter writer = CsvUtils.getCsvWriter(out, RegionScheduleModel.class);
        writer.commentRow("schedule for R");
        writer.writeHeaders();
        writer.processRecords(List.of(row));
        writer.close();
        List<RegionScheduleModel> read = CsvUtils.readBeans(new StringReader(out.toString()), RegionScheduleModel.class);

        // The header lists all five columns in this order, including validTo and editableTo, which
        // are never set.
        assertThat(out.toString()).startsWith("#schedule for R\nnumber;description;validFrom;validTo;editableTo\n");
        assertThat(read).singleElement().satisfies(r -> {
            assertThat(r.getNumber()).isEqualTo("2");
            assertThat(r.getDescription()).isEqualTo(" spring; \"new\" rates");
            assertThat(r.getValidFrom()).isEqualTo(row.getValidFrom());
            // An unset date is written as an empty field and must read back as null.
            assertThat(r.getValidTo()).isNull();
        });
    }

    @Test
    void matrixWriterNeverQuotes() {
        StringWriter out = new StringWriter();

        // This writer leaves the spaces and quotes of " a \"b\" " untouched, and the comma in
        // "c,d" is plain text because ';' separates the fields.
        CsvWriter writer = CsvUtils.getSkipQuoteCsvWriter(out);
        writer.commentRow("matrix for parameter p");
        writer.writeHeaders(List.of("in", "out"));
        writer.writeRow(new String[]{" a \"b\" ", "c,d"});
        writer.close();

        assertThat(out.toString()).isEqualTo("#matrix for parameter p\nin;out\n a \"b\" ;c,d\n");
    }
}
