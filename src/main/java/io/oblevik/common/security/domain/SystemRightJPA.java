/*
 * JPA entity for a right row; its code is what SystemUserMapper collects from each role and
 * UserCacheEntry sorts into read and write sets.
 */
package io.oblevik.common.security.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One system right, identified by its code (see SystemRights).
 */
@Entity
@Table(name = "oblevik_right")
@Getter
@Setter
@NoArgsConstructor
public class SystemRightJPA {

    /**
     * With allocationSize 1, each insert takes its own value from SEQ_OBLEVIK_RIGHT.
     */
    @Id
    @SequenceGenerator(name = "oblevik_right_id_generator", sequenceName = "SEQ_OBLEVIK_RIGHT", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oblevik_right_id_generator")
    private Integer id;

    @Column(nullable = false, unique = true, length = 512)
    private String code;

    public SystemRightJPA(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Code and id, for example PAR_W#7; the id prints as null before the entity is persisted.
        return code + "#" + id;
    }
}
