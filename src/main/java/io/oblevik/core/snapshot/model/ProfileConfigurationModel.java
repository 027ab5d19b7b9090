/*
 * Mutable settings for a profile: a description, a default tag, and flags for auto-tagging and
 * filtering parameters, functions and flows.
 */
package io.oblevik.core.snapshot.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(of = {"defaultTag"})
public class ProfileConfigurationModel {

    private String description;
    private String defaultTag;
    private boolean addTagAutomaticallyToNewParameters;
    private boolean addTagAutomaticallyToNewFunctions;
    private boolean addTagAutomaticallyToNewFlows;

    private boolean shouldFilterParameters;
    private boolean shouldFilterFunctions;
    private boolean shouldFilterFlows;
}
