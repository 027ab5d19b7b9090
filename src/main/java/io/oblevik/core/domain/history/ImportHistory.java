/*
 * JPA entity recording one import run in table import_history, with file name, commit mode, time,
 * user and status, plus the element rows that point back to it.
 */
package io.oblevik.core.domain.history;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.core.imports.GeneralImportStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "import_history")
@Getter
@Setter
public class ImportHistory extends BaseEntity {

    @Id
    @SequenceGenerator(name = "importhistory_id_generator",
            sequenceName = "SEQ_IMPORT_HISTORY")
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "importhistory_id_generator")
    private int id;

    @Column(name = "file_name")
    private String fileName;

    /**
     * Stored through Hibernate's NumericBooleanConverter, so the column holds 0 or 1.
     */
    @Column(name = "auto_commit")
    @Convert(converter = org.hibernate.type.NumericBooleanConverter.class)
    private boolean autoCommit;

    @Column(name = "import_date")
    private LocalDateTime importDate;

    private String username;

    /**
     * Saved as the enum constant's name, so renaming a GeneralImportStatus constant breaks reading
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    private GeneralImportStatus status;

    /**
     * Inverse side, so adding to this list alone does not link an element; it loads lazily on
     * first access, which needs an open persistence context.
     */
    @OneToMany(mappedBy = "importHistory", fetch = FetchType.LAZY)
    private List<ImportHistoryElement> historyElements;

}
