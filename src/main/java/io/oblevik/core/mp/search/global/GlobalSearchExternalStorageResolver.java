/*
 * Replaces external-storage references in search result rows with their stored values. It first
 * scans each entry and keeps the rows whose parameter has external output levels holding "@" plus
 * digits. The ids from those cells are gathered into one set, which removes duplicates. A single
 * DAO call then fetches all the values, and they are written back into each kept row's array in
 * input order.
 */
package io.oblevik.core.mp.search.global;

import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.dao.es.ExternalStorageSearchDao;
import io.oblevik.core.mp.manager.ParamCacheManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
class GlobalSearchExternalStorageResolver {

    private final ParamCacheManager pcm;
    private final ExternalStorageSearchDao externalStorageSearchDao;

    @Autowired
    GlobalSearchExternalStorageResolver(ParamCacheManager pcm, ExternalStorageSearchDao externalStorageSearchDao) {
        this.pcm = pcm;
        this.externalStorageSearchDao = externalStorageSearchDao;
    }

    void resolveExternalCells(Collection<ParameterEntryDto> entries) {
        var rowsToResolve = new LinkedHashMap<ParameterEntryDto, List<ExternalCell>>();
        var externalIds = new HashSet<Integer>();
        for (var entry : entries) {
            var cells = findExternalCells(entry);
            if (!cells.isEmpty()) {
                rowsToResolve.put(entry, cells);
                cells.forEach(cell -> externalIds.add(cell.externalId()));
            }
        }
        // When no row has an external reference, the DAO is not called at all.
        if (externalIds.isEmpty()) {
            return;
        }
        var values = externalStorageSearchDao.findValues(externalIds);
        log.debug("resolving {} external storage cells in {} search result rows", externalIds.size(), rowsToResolve.size());
        // An id that gets no value from the DAO keeps its "@" text in the row.
        rowsToResolve.forEach((entry, cells) -> applyResolvedValues(entry, cells, values));
    }

    private List<ExternalCell> findExternalCells(ParameterEntryDto entry) {
        // Entries that have no parameter id, or whose parameter the cache does not return, are
        // skipped.
        ParameterDto parameter = entry.getParameterId() == null ? null : pcm.get(entry.getParameterId());
        if (parameter == null || !parameter.hasExternalStorage()) {
            return List.of();
        }
        String[] columns = entry.getRow();
        List<ExternalCell> cells = new ArrayList<>();
        // Output columns follow the input columns: with 2 input levels and output levels [plain,
        // external], the external cell is column 3.
        int columnIndex = parameter.getInputLevelCount();
        for (OutputLevelDto level : parameter.getOutputLevels()) {
            if (level.isExternal() && columnIndex < columns.length) {
                Integer externalId = externalId(columns[columnIndex]);
                if (externalId != null) {
                    cells.add(new ExternalCell(columnIndex, externalId));
                }
            }
            // The index moves on for every output level, external or not, so positions stay
            // aligned; a column past the row's length is skipped.
            columnIndex++;
        }
        return cells;
    }

    private void applyResolvedValues(ParameterEntryDto entry, List<ExternalCell> cells, Map<Integer, String> values) {
        String[] columns = entry.getRow();
        for (ExternalCell cell : cells) {
            String value = values.get(cell.externalId());
            if (value != null) {
                columns[cell.columnIndex()] = value;
            }
        }
    }

    // an external cell holds "@" followed by the numeric id of the stored value
    private Integer externalId(String cell) {
        if (!StringUtils.startsWith(cell, "@")) {
            return null;
        }
        String id = cell.substring("@".length());
        // A null cell, a bare "@" or non-digits give null; a digit string beyond int range makes
        // Integer.valueOf throw NumberFormatException.
        return StringUtils.isNumeric(id) ? Integer.valueOf(id) : null;
    }

    private record ExternalCell(int columnIndex, int externalId) {
    }
}
