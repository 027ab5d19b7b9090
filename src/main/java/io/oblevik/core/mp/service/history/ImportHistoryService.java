/*
 * Persists one snapshot import result as a history header plus its per-job elements in a single
 * transaction. prepareAndSave converts the result into the header and saves it, converts the same
 * result into elements, links each element to the saved header, saves them all and returns the
 * header's id.
 */
package io.oblevik.core.mp.service.history;

import io.oblevik.core.domain.history.ImportHistory;
import io.oblevik.core.domain.history.ImportHistoryElement;
import io.oblevik.core.mp.dao.history.ImportHistoryElementRepository;
import io.oblevik.core.mp.dao.history.ImportHistoryRepository;
import io.oblevik.core.mp.service.converter.history.SnapshotImportResultConverter;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the history of snapshot imports: one header record and one element per job result.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ImportHistoryService {

    private final ImportHistoryRepository importHistoryRepository;
    private final ImportHistoryElementRepository importHistoryElementRepository;
    /**
     * Built here rather than injected, and shared by every call made on this service.
     */
    private final SnapshotImportResultConverter converter = new SnapshotImportResultConverter();

    /**
     * @return id of the saved history record
     */
    @Transactional
    public int prepareAndSave(boolean autocommitEnabled, String displayPath, String message, SnapshotImportResult result) {
        // The header is saved first, so the elements below can reference a persisted record that
        // already has its id.
        ImportHistory history = importHistoryRepository.save(
                converter.convertFromImportResult(result, autocommitEnabled, displayPath, message));
        List<ImportHistoryElement> elements = converter.convert(result);
        for (ImportHistoryElement element : elements) {
            element.setImportHistory(history);
        }
        importHistoryElementRepository.saveAll(elements);
        // Links the saved elements back onto the header object, so both sides of the relation
        // agree for the rest of this transaction.
        history.setHistoryElements(elements);
        log.debug("saved import history {} with {} elements", history.getId(), elements.size());
        return history.getId();
    }
}
