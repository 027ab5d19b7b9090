/*
 * JPA entity for one element of an import, holding its JSON text and snapshot element type and
 * pointing back to the owning ImportHistory row.
 */
package io.oblevik.core.domain.history;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.core.snapshot.SnapshotElement;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "import_history_element")
@Getter
@Setter
public class ImportHistoryElement extends BaseEntity {

    @Id
    @SequenceGenerator(name = "importhistoryelement_id_generator",
            sequenceName = "SEQ_IMPORT_HISTORY_ELEMENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE,
            generator = "importhistoryelement_id_generator")
    private int id;

    /**
     * Held in a large object column with a declared length of 1048576.
     */
    @Lob
    @Column(length = 1048576)
    private String json;

    @Enumerated(EnumType.STRING)
    private SnapshotElement type;

    /**
     * Owning side of the relation: this field is what writes import_history_id, and the column is
     * non-null, so every element must be attached to a history before it is saved.
     */
    @ManyToOne
    @JoinColumn(name = "import_history_id", nullable = false)
    private ImportHistory importHistory;

}
