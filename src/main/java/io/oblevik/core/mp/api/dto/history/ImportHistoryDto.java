/*
 * Mutable carrier for one import history entry along with its job results. Lombok supplies
 * getters, setters and a constructor that takes all seven fields in declaration order.
 */
package io.oblevik.core.mp.api.dto.history;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class ImportHistoryDto {
    private int id;
    private String fileName;
    private boolean autoCommit;
    private LocalDateTime importDate;
    private String username;
    private GeneralImportStatus status;
    /**
     * The wildcard lets one list hold results of different ImportResult subtypes.
     */
    private List<ImportJobResult<? extends ImportResult>> importJobResults;
}
