/*
 * Checks that a command extending SelfValidating enforces its Bean Validation annotations when it
 * calls validate from its own constructor.
 */
package io.oblevik.common.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class SelfValidatingTest {

    /**
     * Minimal command whose only rule is that ids is neither null nor empty.
     */
    static final class Command extends SelfValidating<Command> {
        @NotNull
        @NotEmpty
        private final List<Integer> ids;

        Command(List<Integer> ids) {
            this.ids = ids;
            // validate runs after the field is assigned, so the constraints see the final value.
            this.validate();
        }
    }

    @Test
    void buildingACommandChecksItsConstraints() {
        assertThat(new Command(List.of(1)).ids).containsExactly(1);
        // The expected message names the offending field.
        assertThatThrownBy(() -> new Command(null)).isInstanceOf(ConstraintViolationException.class)
                .hasMessageContaining("ids");
        // An empty list passes NotNull but fails NotEmpty.
        assertThatThrownBy(() -> new Command(List.of())).isInstanceOf(ConstraintViolationException.class);
    }
}
