/*
 * Tests matrix edits on session parameters through MpCrudService2 and MpService, and read-side
 * lookups on ParameterManager and MpService. The lookups cover counting and paging with
 * MatrixFilter, distinct level values, changed-entry ids between a copy and its head, extracts and
 * digests. Entries are read back through entryRepository to get their ids, because the CRUD calls
 * address rows by entry id. Published heads refuse the row changes tried here, so changes go to
 * the copy returned by beginEdit.
 */
package io.oblevik.jobs.parameter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.exception.parameter.ParameterNotFoundException;
import io.oblevik.core.mp.api.dto.ExtractedData;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.service.job.digest.ParamSha1Service;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/** P3 (matrix edits in the session copy) and P4 (looking a parameter up). */
class ParameterMatrixTest extends ParamJobTestBase {

    @Autowired
    MpService mpService;
    @Autowired
    ParamSha1Service sha1Service;

    @Test
    void editsCellsAndRowsOfSessionCopy() {
        signIn("params-p3", "PARAMS_P3");
        ParameterDto p = create("params.p3.matrix", "PARAMS_P3", row("A", "1"), row("B", "2"));

        // addRow returns the new entry id, which updateCell then uses. Cells are addressed by
        // level code, and out1 is the output.
        int added = crudService.addRow(new ParameterEntryDto(p.getId(), new String[] {"C", "3"}));
        crudService.updateCell(p.getId(), added, null, "out1", "30");
        // out1 is the second level of this parameter, so its value lands in level2.
        assertThat(crudService.findEntry(p.getId(), added).getLevel2()).isEqualTo("30");

        int first = entryRepository.findByParameterId(p.getId()).stream()
                .filter(e -> "A".equals(e.getLevel1())).findFirst().orElseThrow().getId();
        // Deleting the A row leaves B|2 and the updated C|30, in that order.
        crudService.deleteRow(p.getId(), first);
        assertThat(rows(p.getId())).containsExactly("B|2", "C|30");

        List<Integer> rest = entryRepository.findByParameterId(p.getId()).stream().map(ParameterEntry::getId).toList();
        // deleteRows takes a list of ids. Passing only the first of the two remaining ids leaves
        // one row.
        crudService.deleteRows(p.getId(), rest.subList(0, 1));
        assertThat(rows(p.getId())).hasSize(1);
        crudService.truncateRows(p.getId());
        assertThat(rows(p.getId())).isEmpty();
    }

    @Test
    void headAndUnknownLevelAreRefused() {
        signIn("params-p3", "PARAMS_P3");
        ParameterDto p = create("params.p3.head", "PARAMS_P3", row("A", "1"));
        int entry = entryRepository.findByParameterId(p.getId()).get(0).getId();
        // An unknown level code is rejected while the parameter is still a draft, and the message
        // names the code.
        assertThatThrownBy(() -> crudService.updateCell(p.getId(), entry, null, "nolevel", "x"))
                .hasMessageContaining("nolevel");
        publish("PARAMS_P3");

        // After publishing, the same parameter is a head, so adding rows throws and its single row
        // stays untouched.
        assertThatThrownBy(() -> crudService.addRows(p.getId(), List.<String[]>of(row("B", "2"))))
                .isInstanceOf(RuntimeException.class);
        assertThat(rows(p.getId())).containsExactly("A|1");
        // a later session that does not touch the published head still counts it
        create("params.p3.other", "PARAMS_P3");
        assertThat(parameterManager.isDuplicate("params.p3.head")).isTrue();
    }

    @Test
    void looksUpDefinitionExtractAndDuplicates() {
        signIn("params-p4", "PARAMS_P4");
        ParameterDto p = create("params.p4.lookup", "PARAMS_P4", row("A", "1"));

        // isDuplicate is already true for a code created in this session, before any publish.
        assertThat(parameterManager.isDuplicate("params.p4.lookup")).isTrue();
        assertThat(parameterManager.isDuplicate("params.p4.none")).isFalse();
        assertThat(parameterManager.getFreshParameter(p.getId()).getOutputLevels())
                .extracting(l -> l.getCode()).containsExactly("out1");
        // The extract reports the code, the profile it was created under and a non-blank digest.
        ExtractedData extract = parameterManager.getParameterExtract(p.getId());
        assertThat(extract.getCode()).isEqualTo("params.p4.lookup");
        assertThat(extract.getProfileCode()).isEqualTo("PARAMS_P4");
        assertThat(extract.getSha1()).isNotBlank();
        assertThat(parameterManager.getRegionVersions("params.p4.lookup")).isEmpty();
        // A negative id is not found and throws ParameterNotFoundException.
        assertThatThrownBy(() -> parameterManager.getFreshParameter(-5)).isInstanceOf(ParameterNotFoundException.class);
    }

    @Test
    void browsesFilteredPagesDistinctValuesAndChangedRows() {
        signIn("params-p4", "PARAMS_P4");
        ParameterDto head = create("params.p4.browse", "PARAMS_P4", row("AX", "1"), row("AY", "2"), row("B", "3"), row("B", "4"));
        publish("PARAMS_P4");

        // A filter of A counts only the AX and AY rows, giving 2.
        assertThat(mpService.count(head.getId(), new MatrixFilter("A"))).isEqualTo(2);
        // PageRequest pages start at zero, so page 1 of size 3 over four rows holds the one
        // remaining row.
        assertThat(mpService.find(head.getId(), new MatrixFilter(), PageRequest.of(1, 3)))
                .extracting(ParameterEntryDto::getLevels).hasSize(1);
        // The distinct values of in1 list B once, although two rows carry it.
        assertThat(mpService.findDistinctLevelValues("params.p4.browse", "in1", "PARAMS_P4")).containsExactlyInAnyOrder("AX", "AY", "B");

        ParameterDto copy = parameterManager.beginEdit("params.p4.browse", false, "PARAMS_P4");
        int changed = entryRepository.findByParameterId(copy.getId()).stream()
                .filter(e -> "AY".equals(e.getLevel1())).findFirst().orElseThrow().getId();
        crudService.updateCell(copy.getId(), changed, null, "out1", "20");
        // Only the entry whose out1 went from 2 to 20 is reported as changed against the head.
        assertThat(mpService.findChangedEntryIds(copy.getId(), head.getId())).containsExactly(changed);

        // Truncating the head by filter is refused with this message, and all four rows stay.
        assertThatThrownBy(() -> mpService.truncateRows(head.getId(), new MatrixFilter("B")))
                .hasMessageContaining("head parameter can not be modified");
        assertThat(rows(head.getId())).hasSize(4);
        // The copy's stored digest is taken before the filtered truncate, so the last assert can
        // show that truncating updates it.
        String digest = sha1Service.getParamSha1(copy.getId()).getSha1();

        // Removes both B rows from the copy, leaving AX|1 and AY|20.
        mpService.truncateRows(copy.getId(), new MatrixFilter("B"));
        assertThat(rows(copy.getId())).containsExactly("AX|1", "AY|20");
        assertThat(sha1Service.getParamSha1(copy.getId()).getSha1()).isNotEqualTo(digest);
    }
}
