/*
 * Assigns one region version to a user name, with hand-written accessors and no equals override,
 * so instances compare by identity. The class also declares UserVersionDataMapping, which builds
 * UserVersionData from native query rows: username first, then the same columns as VersionData.
 */
package io.oblevik.core.domain.region;

import io.oblevik.core.mp.manager.model.UserVersionData;

import jakarta.persistence.Column;
import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.SqlResultSetMapping;

@Entity
@SqlResultSetMapping(name = "UserVersionDataMapping", classes = {@ConstructorResult(targetClass = UserVersionData.class, columns = {
        @ColumnResult(name = "username"),
        @ColumnResult(name = "id", type = Integer.class),
        @ColumnResult(name = "region_id", type = Integer.class),
        @ColumnResult(name = "code"),
        @ColumnResult(name = "profile_code"),
        @ColumnResult(name = "versionnumber"),
        @ColumnResult(name = "active", type = Integer.class),
        @ColumnResult(name = "description")})})
public class UserRegionVersion {

    @Id
    @SequenceGenerator(name = "userregionversion_id_generator", sequenceName = "SEQ_USER_REGION_VERSION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE
            , generator = "userregionversion_id_generator")
    private Integer id;
    // Required column holding the user's name as a plain string, not a link to a user entity.
    @Column(nullable = false)
    private String userName;
    // Owning side of RegionVersion.userVersions; required, so deleting the version deletes this
    // row through that cascade.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private RegionVersion regionVersion;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public RegionVersion getRegionVersion() {
        return regionVersion;
    }

    public void setRegionVersion(RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }
}
