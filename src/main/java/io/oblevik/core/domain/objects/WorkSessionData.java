/*
 * Persists one work session's data record with head and archive flags, an optional source record
 * id and an optional region version. Its id comes from the SEQ_WORK_SESSION_DATA sequence.
 */
package io.oblevik.core.domain.objects;

import io.oblevik.core.domain.region.RegionVersion;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.type.NumericBooleanConverter;

@Entity
@Getter
@Setter
@NoArgsConstructor
public class WorkSessionData {
    @Id
    @SequenceGenerator(name = "worksessiondata_id_generator", sequenceName = "SEQ_WORK_SESSION_DATA")
    @GeneratedValue(strategy = GenerationType.SEQUENCE
            , generator = "worksessiondata_id_generator")
    private Integer id;
    /**
     * A plain integer column, not a relation, so nothing checks that the session exists.
     */
    @Column
    private Integer workSessionId;
    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean head;
    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean archive;
    /**
     * Id of the record this one was copied from, stored as a plain integer; null when it is not a
     * copy.
     */
    @Column
    private Integer copyFromId;

    /**
     * Optional and lazy; this is the owning side of RegionVersion.workSessionDatas.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private RegionVersion regionVersion;

}
