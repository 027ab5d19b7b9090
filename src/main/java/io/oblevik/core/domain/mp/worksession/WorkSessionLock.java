/*
 * The publication lock row: which work session holds it, which server took it and when.
 * acquireLockDate defaults to the moment the Java object is built and lockName to a constant, and
 * only workSessionId and serverId have setters. A lock is taken by creating an instance, setting
 * those two and inserting it; the unique lockName column makes the database reject a second lock.
 */
package io.oblevik.core.domain.mp.worksession;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
@Entity(name = "WorkSessionLock")
public class WorkSessionLock extends BaseEntity {

    @Id
    @SequenceGenerator(name="worksessionlock_id_generator", sequenceName="SEQ_WORK_SESSION_LOCK")
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="worksessionlock_id_generator")
    private int id;

    @Setter
    @Column(name = "worksessionid")
    private int workSessionId;

    /**
     * Taken from the local clock without a time zone when the object is constructed, not when it
     * is inserted.
     */
    @Column(name = "acquirelockdate")
    private LocalDateTime acquireLockDate = LocalDateTime.now();

    @Setter
    @Column(name = "serverid")
    private String serverId;

    /**
     * The same value in every row. Its unique constraint makes the insert of a second, concurrent
     * publication lock fail, so at most one lock exists at a time.
     */
    @Column(name = "lockname", unique = true)
    private String lockName = "PUBLICATION";

    @Override
    public String toString() {
        return "WorkSessionLock{" +
                "id=" + id +
                ", workSessionId=" + workSessionId +
                ", acquireLockDate=" + acquireLockDate +
                ", serverId='" + serverId + '\'' +
                '}';
    }
}
