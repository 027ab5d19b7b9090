/*
 * Carries a pid, code, last-update Date and digest string in final fields with generated getters.
 */
package io.oblevik.core.mp.api.dto.extract;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ParamDigestDto {

    private final int pid;

    private final String code;

    private final Date lastupdate;

    private final String digest;

}
