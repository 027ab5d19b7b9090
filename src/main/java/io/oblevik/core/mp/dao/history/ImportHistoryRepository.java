/*
 * Spring Data JPA repository for ImportHistory, adding a summary listing and a single-record fetch
 * that includes its elements.
 */
package io.oblevik.core.mp.dao.history;

import io.oblevik.core.domain.history.ImportHistory;
import io.oblevik.core.mp.api.dto.history.ImportHistorySummaryDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ImportHistoryRepository extends JpaRepository<ImportHistory, Integer> {

    /**
     * Builds one summary DTO per history row with a constructor expression. The EXISTS subquery
     * sets the last flag to true when any ImportHistoryElement references that history, so the
     * elements themselves are never loaded.
     */
    @Query("SELECT new io.oblevik.core.mp.api.dto.history.ImportHistorySummaryDto(ih.id, ih.fileName, ih.autoCommit, ih.importDate, ih.username, ih.status, " +
            "CASE WHEN EXISTS (SELECT 1 FROM ImportHistoryElement ihe WHERE ihe.importHistory.id = ih.id) THEN true ELSE false END) " +
            "FROM ImportHistory ih")
    List<ImportHistorySummaryDto> findAllWithHasDetailsFlag();

    /**
     * LEFT JOIN FETCH loads historyElements in the same query, and a history with no elements is
     * still returned.
     */
    @Query("SELECT ih FROM ImportHistory ih LEFT JOIN FETCH ih.historyElements WHERE ih.id = :id")
    Optional<ImportHistory> findByIdWithDetails(@Param("id") int id);

}
