/*
 * Persists a region with a short code, a description and a domain profile, and owns its region
 * versions. Creation date and user are filled in just before the first insert, and archive() only
 * flags the row. Deleting a region deletes its versions through the cascade, and a version removed
 * from the list is deleted as an orphan.
 */
package io.oblevik.core.domain.region;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.domain.DomainProfile;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.SequenceGenerator;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.type.NumericBooleanConverter;

@Entity
@Setter
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@BatchSize(size = 20)
public class Region {
    public static final int DESCRIPTION_LENGTH = 512;
    @Id
    @SequenceGenerator(name = "region_id_generator", sequenceName = "SEQ_REGION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "region_id_generator")
    @EqualsAndHashCode.Include
    private Integer id;

    @Column(length = 30)
    @NotNull
    private String code;

    @Column(length = DESCRIPTION_LENGTH)
    private String description;
    @Column(nullable = false)
    private Date createdDate;
    @Column
    private String createdBy;
    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean archive;

    @ManyToOne
    private DomainProfile profile;

    @OneToMany(mappedBy = "region", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true)
    private List<RegionVersion> regionVersions = new ArrayList<>();

    /**
     * Runs before the insert and overwrites any createdDate or createdBy set earlier; createdBy is
     * whatever LoginHelper reports as the current user.
     */
    @PrePersist
    public void created() {
        this.createdDate = new Date();
        this.createdBy = LoginHelper.getCurrentUserName();
    }

    /**
     * Only sets the flag; the code and the versions stay as they are.
     */
    public void archive() {
        this.archive = true;
    }

    @Override
    public String toString() {
        return "Region[" +
                "id=" + id +
                ", code='" + code +
                ", description='" + description +
                ", profile=" + profile +
                "]";
    }
}
