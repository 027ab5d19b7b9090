/*
 * JPA entity for a role and its rights, linked many-to-many through oblevik_role_right. touch()
 * moves lastUpdate, and UserCacheWatcher compares the table-wide maximum of that value to decide
 * on a full users cache reload.
 */
package io.oblevik.common.security.domain;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named set of rights. lastUpdate moves whenever the role or its rights change, which tells the
 * users cache watchers to reload.
 */
@Entity
@Table(name = "oblevik_role")
@Getter
@Setter
@NoArgsConstructor
public class SystemRoleJPA {

    @Id
    @SequenceGenerator(name = "oblevik_role_id_generator", sequenceName = "SEQ_OBLEVIK_ROLE", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oblevik_role_id_generator")
    private Integer id;

    @Column(nullable = false, unique = true, length = 100)
    private String code;

    @Column(length = 512)
    private String description;

    /**
     * Set at construction, so inserting a new role also moves the maximum that the watchers see.
     */
    @Column(nullable = false)
    private Date lastUpdate = new Date();

    /**
     * Owning side of the role-right link with no cascade, so each right added here has to be
     * persisted already.
     */
    @ManyToMany
    @JoinTable(name = "oblevik_role_right",
            joinColumns = @JoinColumn(name = "role_id"),
            inverseJoinColumns = @JoinColumn(name = "right_id"))
    private Set<SystemRightJPA> rights = new HashSet<>();

    public SystemRoleJPA(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public void touch() {
        lastUpdate = new Date();
    }

    @Override
    public String toString() {
        return code + "#" + id;
    }
}
