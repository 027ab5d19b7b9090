package io.oblevik.common.security.domain;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the back end. Other entities may refer to a bare instance carrying only the id, so it has
 * no version attribute and nothing cascades to it.
 */
@Entity
@Table(name = "oblevik_user")
@Getter
@Setter
public class SystemUserJPA {

    @Id
    @SequenceGenerator(name = "oblevik_user_id_generator", sequenceName = "SEQ_OBLEVIK_USER", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oblevik_user_id_generator")
    private Integer id;

    @Column(nullable = false, unique = true, length = 100)
    private String login;

    @Column(length = 255)
    private String firstName;

    @Column(length = 255)
    private String lastName;

    @Column(length = 255)
    private String email;

    /**
     * Encoded password, e.g. {bcrypt}$2a$...
     */
    @Column(length = 512)
    private String password;

    @Enumerated(EnumType.STRING)
    @Column(length = 20, nullable = false)
    private UserStatus status = UserStatus.ACTIVE;

    /**
     * Moved by touch() on every change, including role changes; read by the users cache watchers.
     */
    @Column(nullable = false)
    private Date lastUpdate = new Date();

    @ManyToMany
    @JoinTable(name = "oblevik_user_role",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<SystemRoleJPA> roles = new HashSet<>();

    public void touch() {
        lastUpdate = new Date();
    }

    @Override
    public String toString() {
        return login + "#" + id;
    }
}
