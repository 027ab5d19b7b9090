/*
 * Stores a named function definition with its implementation, tags, owning profile, region version
 * and log level, plus flags that mark a row as the head version, a session copy or an archived
 * copy. touch refreshes lastUpdate, and archive builds on it: it stamps the time, sets the archive
 * flag and renames the row with that stamp through the private createArchCode and dateToString
 * helpers. toString gives a compact log line that includes a shortened implementation description.
 */
package io.oblevik.core.domain.mp;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.helper.StrUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.NumericBooleanConverter;

@Entity
@Getter
@Setter
@Table(name = "HYP_FUNCTION")
public class Function extends BaseEntity {

    @Id
    @SequenceGenerator(name = "function_id_generator", sequenceName = "SEQ_HYP_FUNCTION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "function_id_generator")
    private int id;

    @Getter
    @Setter
    private String name;

    /**
     * functionType
     */
    @Getter
    @Setter
    @Column(length = 30)
    private String type;

    /**
     * Every persistence operation on a Function cascades to its implementation, which is loaded
     * eagerly and must be present, so a Function cannot be saved without one.
     */
    @Getter
    @Setter
    @ManyToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER, optional = false)
    private FunctionImpl implementation;

    /**
     * When the categories of several loaded functions are accessed, Hibernate initializes up to 20
     * of these collections in one query.
     */
    @ManyToMany
    @BatchSize(size = 20)
    @Getter
    @Setter
    private Set<Tag> categories = new HashSet<>();

    /**
     * Defaults to the moment the object is created and may not be null in the table; touch
     * replaces it later.
     */
    @Column(nullable = false)
    @Getter
    @Setter
    private Date lastUpdate = new Date();

    /**
     * Stored as 0 or 1 by NumericBooleanConverter; archive sets it together with the renaming.
     */
    @Getter
    @Column
    @Convert(converter = NumericBooleanConverter.class)
    private boolean archive;

    @Getter
    @Setter
    @Column
    private int workSessionId;

    /**
     * head-ная кривая - текущая версия работающая "на сцене"
     */

    @Getter
    @Setter
    @Column
    @Convert(converter = NumericBooleanConverter.class)
    private boolean head;

    @Getter
    @Setter
    @ManyToOne
    private DomainProfile profile;

    /**
     * Loaded lazily; getRegionVersionId reads only its id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @Getter
    @Setter
    private RegionVersion regionVersion;

    @Getter
    @Setter
    @Column(name = "log_level")
    @JdbcTypeCode(Types.VARCHAR)
    @Enumerated(EnumType.STRING)
    private FunctionLogLevel logLevel;

    @Getter
    @Setter
    @Column
    private String description;

    /**
     * Replaces lastUpdate with whatever DateUtil.touch derives from the current value.
     */
    public void touch() {
        lastUpdate = DateUtil.touch(lastUpdate);
    }

    /**
     * The order matters: touch runs first so the archive name carries the new lastUpdate, and
     * createArchCode reads the current name before setName overwrites it.
     */
    public void archive() {
        touch();
        setArchive(true);
        setName(createArchCode(getLastUpdate()));
    }

    /**
     * Prefixes the current name with the formatted timestamp, so a function named "curve1" becomes
     * "_arch_<yyyyMMdd.HHmmss.SSS>_curve1", and archived copies of one name differ by their
     * millisecond stamp.
     */
    private String createArchCode(Date timestamp) {
        String timeStr = dateToString(timestamp);
        return createArchCode(name, timeStr);
    }

    private String createArchCode(String originalCode, String timeStr) {
        return String.format("_arch_%s_%s", timeStr, originalCode);
    }

    /**
     * Uses a pooled formatter for the pattern yyyyMMdd.HHmmss.SSS, which gives 8 date digits, 6
     * time digits and 3 millisecond digits separated by dots.
     */
    private String dateToString(Date date) {
        return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
    }

    /**
     * Returns null rather than failing when no region version is linked, hence the boxed Integer.
     */
    public Integer getRegionVersionId() {
        return regionVersion != null ? regionVersion.getId() : null;
    }

    public void setRegionVersion(RegionVersion regionVersion) {
        this.regionVersion = regionVersion;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Function#").append(getId());
        sb.append("[name=").append(name);
        sb.append(", type=").append(type);
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(lastUpdate));
        sb.append(", sessid=").append(workSessionId);
        sb.append(", logLevel=").append(logLevel);
        // Labels the row "head" when the head flag is set and "session" otherwise; the archive
        // marker is appended on top of either.
        sb.append(head ? ", head" : ", session");
        if (archive)
            sb.append(", archive");
        // The implementation's own text is passed through StrUtil.trunc with a limit of 100, and
        // skipped entirely when no implementation is attached.
        if (implementation != null)
            sb.append(", impl=").append(StrUtil.trunc(implementation.toString(), 100));
        sb.append(']');
        return sb.toString();
    }
}
