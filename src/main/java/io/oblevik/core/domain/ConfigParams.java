/*
 * A JPA entity holding one configuration value, identified by an area and parameter code pair that
 * the table keeps unique. Lifecycle callbacks set the creation and modification timestamps: the
 * insert callback stamps both dates, and the update callback stamps only the modified date.
 * Nothing here fills modifiedBy, so the caller must set it before saving because its column is
 * non-null. equals and hashCode rest only on the generated id, while wasModified compares the
 * three content fields.
 */
package io.oblevik.core.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(uniqueConstraints = {@UniqueConstraint(columnNames = {"area", "paramCode"})})
@ToString(of = {"area", "paramCode", "paramValue"})
public class ConfigParams {

    // The public limits match the column lengths below and can be read by other code;
    // MODIFIED_BY_LENGTH is private and used only here.
    public static final int MAX_AREA_LENGTH = 20;
    public static final int MAX_PARAM_VALUE_LENGTH = 150;
    private static final int MODIFIED_BY_LENGTH = 512;
    public static final int MAX_PARAM_CODE_LENGTH = 100;

    // The id is drawn from the SEQ_CONFIG_PARAMS database sequence and stays null until the entity
    // is persisted.
    @Id
    @SequenceGenerator(name = "configparams_id_generator", sequenceName = "SEQ_CONFIG_PARAMS")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "configparams_id_generator")
    @Setter
    @Getter
    private Integer id;

    @Column(length = MAX_AREA_LENGTH, nullable = false)
    @Setter
    @Getter
    private String area;

    @Column(length = MAX_PARAM_CODE_LENGTH, nullable = false)
    @Setter
    @Getter
    private String paramCode;

    @Column(length = MAX_PARAM_VALUE_LENGTH, nullable = false)
    @Setter
    @Getter
    private String paramValue;

    @Column(nullable = false)
    @Setter
    @Getter
    private Date createdDate;

    @Column(nullable = false)
    @Setter
    @Getter
    private Date modifiedDate;

    @Column(length = MODIFIED_BY_LENGTH, nullable = false)
    @Setter
    @Getter
    private String modifiedBy;

    @PrePersist
    public void created() {
        this.createdDate = new Date();
        // Calling modified here means a new row starts with both dates set, which the non-null
        // modifiedDate column requires; each call takes its own new Date, so the two may differ
        // slightly.
        modified();
    }

    @PreUpdate
    public void modified() {
        this.modifiedDate = new Date();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConfigParams that = (ConfigParams) o;
        // Two unsaved instances both have a null id, so they compare equal even when their area,
        // code or value differ.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Every unsaved instance hashes to 0, and the hash changes once persisting assigns an id.
        return id != null ? id.hashCode() : 0;
    }

    // Only area, paramCode and paramValue count as a change; id, dates and modifiedBy are ignored.
    // A null argument throws NullPointerException at o.getArea().
    public boolean wasModified(ConfigParams o) {
        return !Objects.equals(this.getArea(), o.getArea())
                || !Objects.equals(this.getParamCode(), o.getParamCode())
                || !Objects.equals(this.getParamValue(), o.getParamValue());
    }
}
