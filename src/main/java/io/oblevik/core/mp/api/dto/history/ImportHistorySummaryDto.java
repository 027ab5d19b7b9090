/*
 * Holds the same import history entry as the detailed form, but with a hasDetails flag in place of
 * the job result list. Lombok generates getters, setters and a constructor taking all fields.
 */
package io.oblevik.core.mp.api.dto.history;

import io.oblevik.core.imports.GeneralImportStatus;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class ImportHistorySummaryDto {
    private int id;
    private String fileName;
    private boolean autoCommit;
    private LocalDateTime importDate;
    private String username;
    private GeneralImportStatus status;
    private boolean hasDetails;
}
