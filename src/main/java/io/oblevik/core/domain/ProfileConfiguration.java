/*
 * A JPA entity for per-profile settings: a default tag plus flags for adding that tag to new
 * parameters, functions and flows, and for filtering those three kinds. Through MapsId it shares
 * its primary key with its profile, so profile_code is both the id and the join column. Each flag
 * is stored as a number through Hibernate's NumericBooleanConverter.
 */
package io.oblevik.core.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.NumericBooleanConverter;

@Entity
@Table(name = "profile_configuration")
@Getter
@Setter
@EqualsAndHashCode(of = {"code"})
public class ProfileConfiguration {

    // Because of MapsId on the profile association, this id is taken from the linked profile when
    // persisted, so the profile must be set before saving.
    @Id
    @Column(name = "profile_code", nullable = false)
    private String code;

    @Column(name = "default_tag")
    private String defaultTag;

    @Column(name = "add_tag_to_new_parameters")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean addTagAutomaticallyToNewParameters;

    @Column(name = "add_tag_to_new_functions")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean addTagAutomaticallyToNewFunctions;

    @Column(name = "add_tag_to_new_flows")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean addTagAutomaticallyToNewFlows;

    @Column(name = "filter_parameters")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean shouldFilterParameters;

    @Column(name = "filter_functions")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean shouldFilterFunctions;

    @Column(name = "filter_flows")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean shouldFilterFlows;

    @OneToOne
    @MapsId
    @JoinColumn(name = "profile_code")
    private DomainProfile profile;

    // StringUtils.equals is null-safe: a null default tag and a null argument count as equal, so
    // the method returns false for that pair.
    public boolean isNotEqualDefaultTag(String tagToCompare) {
        return !StringUtils.equals(defaultTag, tagToCompare);
    }
}
