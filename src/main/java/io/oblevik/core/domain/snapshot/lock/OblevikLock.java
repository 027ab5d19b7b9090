/*
 * JPA entity for one lock record: when it was acquired, by which server and username, its type,
 * and a free-text description. The id comes only from the SEQ_OBLEVIK_LOCK sequence. Before the
 * first insert, the description and server id are cut down to fit 255 characters.
 */
package io.oblevik.core.domain.snapshot.lock;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.SequenceGenerator;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Entity(name = "OblevikLock")
@Getter
@Setter
@NoArgsConstructor
public class OblevikLock extends BaseEntity {

    @Id
    @SequenceGenerator(name = "oblevik_lock_id_generator", sequenceName = "SEQ_OBLEVIK_LOCK")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oblevik_lock_id_generator")
    @Setter(AccessLevel.NONE)
    private int id;

    @Column(name = "acquire_lock_date")
    private LocalDateTime acquireLockDate;

    @Column(name = "description")
    private String description;

    @Column(name = "server_id")
    private String serverId;

    private String username;

    /**
     * Stored by constant name, so renaming a OblevikLockType constant orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    private OblevikLockType type;

    /**
     * Runs only before the row is first persisted. Values changed later and saved by an update are
     * not shortened here.
     */
    @PrePersist
    private void beforeSave() {
        // abbreviate leaves null and strings of up to 255 characters as they are. A 300-character
        // value becomes its first 252 characters plus "...", which is exactly 255.
        description = StringUtils.abbreviate(description, 255);
        serverId = StringUtils.abbreviate(serverId, 255);
    }
}
