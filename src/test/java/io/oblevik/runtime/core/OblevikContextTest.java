/*
 * Checks path lookup in the context: a key stored with dots is found whole, other paths are walked
 * through maps, lists by [index] and nested contexts, and a missing step gives null; clear empties
 * both the values and the level values.
 */
package io.oblevik.runtime.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OblevikContextTest {

    @Test
    void readsFlatKeysThenWalksNestedValues() {
        OblevikContext ctx = new OblevikContext()
                .set("client.age", 30)
                .set("policy", Map.of("risks", List.of(Map.of("code", "FIRE"), Map.of("code", "FLOOD"))))
                .set("nested", new OblevikContext().set("x", "y"));

        assertThat(ctx.get("client.age")).isEqualTo(30);
        // risks[1] is the second element, FLOOD, and an index past the end gives null, not an
        // exception.
        assertThat(ctx.get("policy.risks[1].code")).isEqualTo("FLOOD");
        assertThat(ctx.get("policy.risks[5].code")).isNull();
        assertThat(ctx.get("nested.x")).isEqualTo("y");
        assertThat(ctx.get("missing.path")).isNull();
    }

    @Test
    void clearDropsValuesAndLevelValues() {
        OblevikContext ctx = new OblevikContext().set("a", 1).setLevelValues(new Object[]{"x"});

        ctx.clear();

        assertThat(ctx.get("a")).isNull();
        assertThat(ctx.getLevelValues()).isNull();
    }
}
