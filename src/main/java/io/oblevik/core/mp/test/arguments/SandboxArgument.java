package io.oblevik.core.mp.test.arguments;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A named context value supplied to a test case or a simulation. Like function argument sources,
 * it is identified by code and type; the value is not part of equality.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SandboxArgument implements TestArgument {

    @EqualsAndHashCode.Include
    private String code;

    /** Type name of the value, e.g. "string". */
    @EqualsAndHashCode.Include
    private String type;

    private String value;

    public SandboxArgument(String code, String type, String value) {
        this.code = code;
        this.type = type;
        this.value = value;
    }
}
