/*
 * Persists a schedule entry for a region version: the date it becomes valid, the date until which
 * it can be edited, and a creation date filled in just before the insert.
 */
package io.oblevik.core.domain.region;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.SequenceGenerator;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class RegionVersionSchedule {
    @Id
    @SequenceGenerator(name = "regionversionschedule_id_generator", sequenceName = "SEQ_REGION_VERSION_SCHEDULE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE
            , generator = "regionversionschedule_id_generator")
    private Integer id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private RegionVersion regionVersion;

    @Column(nullable = false)
    private Date validFrom;

    /**
     * Both dates are required columns; nothing here checks their order against each other.
     */
    @Column(nullable = false)
    private Date editableTo;

    @Column
    private Date createdDate;

    @PrePersist
    public void created() {
        this.createdDate = new Date();
    }

    /**
     * Reads through the lazy, required regionVersion, which may load it; throws
     * NullPointerException if it was never set.
     */
    public String getRegionVersionNumber() {
        return regionVersion.getNumber();
    }
}
