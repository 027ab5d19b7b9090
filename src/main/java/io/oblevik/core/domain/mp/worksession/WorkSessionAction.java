/*
 * Records one action taken in a work session: its type, stored by enum name, and an optional
 * object id. It is linked to the owning WorkSessionJPA through the worksession_id foreign key,
 * loaded lazily.
 */
package io.oblevik.core.domain.mp.worksession;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity(name="WorkSessionAction")
@Setter
@Getter
@NoArgsConstructor
public class WorkSessionAction extends BaseEntity {

    @Id
    @SequenceGenerator(name="worksessionaction_id_generator", sequenceName="SEQ_WORK_SESSION_ACTION")
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="worksessionaction_id_generator")
    private int id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "worksession_id")
    private WorkSessionJPA workSession;

    @Column(name = "object_id", length = 100)
    private Integer objectId;

    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false, length = 50)
    private WorkSessionActionType type;

    /**
     * Leaves out workSession, so printing never touches the lazily loaded association.
     */
    @Override
    public String toString() {
        return "WorkSession[id=" + id
                + ", objectId=" + objectId
                + ", type=" + type
                + "]";
    }
}
