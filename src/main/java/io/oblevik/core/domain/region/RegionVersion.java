/*
 * Persists a numbered version of a region with its description, active, archive and
 * edition-disabled flags, creation data and a lastUpdate time. The JPA lifecycle callbacks stamp
 * creation data and pass lastUpdate through DateUtil.touch on insert and on every update. Versions
 * own their user assignments and schedules, which are deleted along with them. The class also
 * declares the VersionDataMapping result mapping that native queries use to build VersionData
 * objects.
 */
package io.oblevik.core.domain.region;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.domain.objects.WorkSessionData;
import io.oblevik.core.mp.manager.model.VersionData;
import io.oblevik.core.utils.DateUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.SqlResultSetMapping;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.type.NumericBooleanConverter;

@Entity
@Getter
@Setter
@BatchSize(size = 20)
@SqlResultSetMapping(name = "VersionDataMapping", classes = {@ConstructorResult(targetClass = VersionData.class, columns = {
        @ColumnResult(name = "id", type = Integer.class),
        @ColumnResult(name = "region_id", type = Integer.class),
        @ColumnResult(name = "code"),
        @ColumnResult(name = "profile_code"),
        @ColumnResult(name = "versionNumber"),
        @ColumnResult(name = "active", type = Integer.class),
        @ColumnResult(name = "description")})})
public class RegionVersion {
    private static final int DESCRIPTION_LENGTH = 512;
    private static final int NUMBER_LENGTH = 50;

    @Id
    @SequenceGenerator(name = "regionversion_id_generator", sequenceName = "SEQ_REGION_VERSION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE
            , generator = "regionversion_id_generator")
    private Integer id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Region region;

    // The Java field number is stored in the column versionNumber, the same name the result
    // mapping reads.
    @Column(length = NUMBER_LENGTH, name = "versionNumber")
    private String number;

    @Column(length = DESCRIPTION_LENGTH)
    private String description;

    @Column(nullable = false)
    private Date createdDate;

    @Column
    private String createdBy;

    @Column
    @Convert(converter = NumericBooleanConverter.class)
    private boolean active;

    // Starts at construction time and is then replaced by DateUtil.touch in the lifecycle
    // callbacks.
    @Column(nullable = false)
    private Date lastUpdate = new Date();

    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean archive;
    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean editionDisable;

    // Deleting a version deletes its user assignments and schedules, and removing one from either
    // list deletes that row as an orphan.
    @OneToMany(mappedBy = "regionVersion", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true)
    private List<UserRegionVersion> userVersions = new ArrayList<>();

    @OneToMany(mappedBy = "regionVersion", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true)
    private List<RegionVersionSchedule> scheduledVersions = new ArrayList<>();

    // No Lombok accessors and no cascade; nothing in this class reads the list, which mirrors
    // WorkSessionData.regionVersion.
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @OneToMany(mappedBy = "regionVersion", fetch = FetchType.LAZY)
    private List<WorkSessionData> workSessionDatas = new ArrayList<>();

    // Before the insert, createdDate and createdBy are overwritten, and lastUpdate is replaced by
    // the value DateUtil.touch returns for it.
    @PrePersist
    public void created() {
        this.createdDate = new Date();
        this.createdBy = LoginHelper.getCurrentUserName();
        this.lastUpdate = DateUtil.touch(lastUpdate);
    }

    // Runs on each update flush, so lastUpdate changes whenever a changed version is written.
    @PreUpdate
    public void onUpdate() {
        this.lastUpdate = DateUtil.touch(lastUpdate);
    }

    // This is java.beans.Transient; since mapping annotations sit on fields, JPA uses field access
    // and would not map this getter anyway. Returns null without a region and may load a lazy
    // region.
    @Transient
    public String getRegionCode() {
        return region != null ? region.getCode() : null;
    }

    // Lombok generates no setter where one is written by hand; a value set here is still passed
    // through DateUtil.touch at the next persist or update.
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public String toString() {
        return "RegionVersion[" +
                "id=" + id +
                ", number=" + number +
                ", active=" + active +
                ", last=" + DateUtil.printTimestamp(lastUpdate) +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegionVersion that = (RegionVersion) o;
        // Compares id, the flags and the text fields, plus region, which Region compares by id
        // alone; dates and child lists are ignored.
        return active == that.active && archive == that.archive && editionDisable == that.editionDisable
                && Objects.equals(id, that.id) && Objects.equals(region, that.region)
                && Objects.equals(number, that.number) && Objects.equals(description, that.description)
                && Objects.equals(createdBy, that.createdBy);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so changing one while the version sits in a hash
        // set strands it under its old hash.
        return Objects.hash(id, region, number, description, createdBy, active, archive, editionDisable);
    }
}
