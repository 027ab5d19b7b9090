/*
 * Persists an uploaded model file as a JPA entity in table aimodelsource: its raw bytes, original
 * file name and upload time, bound one-to-one to a Parameter through the parameterid column.
 * Lombok generates the accessors, and nothing here fills uploadDate or fileName, so callers must
 * set them before saving.
 */
package io.oblevik.core.domain.mp;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "aimodelsource")
@Getter
@Setter
public class AiModelSource {

    @Id
    @SequenceGenerator(name = "ai_model_source_id_generator", sequenceName = "SEQ_AI_MODEL_SOURCE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ai_model_source_id_generator")
    private int id;
    /**
     * The join column sits in this table, so this side owns the link to Parameter.
     */
    @OneToOne
    @JoinColumn(name = "parameterid", referencedColumnName = "id")
    private Parameter parameter;
    @Column
    private String fileName;
    @Column
    private LocalDateTime uploadDate;
    @Lob
    @Column
    private byte[] model;

}
