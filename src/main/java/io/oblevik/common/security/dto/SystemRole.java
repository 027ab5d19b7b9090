package io.oblevik.common.security.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A role as seen outside the store; equal by code.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = "code")
public class SystemRole {

    private String code;
    private String description;

    @Override
    public String toString() {
        return code;
    }
}
