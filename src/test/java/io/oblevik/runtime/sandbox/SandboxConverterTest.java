package io.oblevik.runtime.sandbox;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.runtime.model.def.AttributeDef;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class SandboxConverterTest {

    @Test
    void buildsEntitiesAndAttributesFromTheBundle() {
        BundleDef def = new BundleDef()
                .addTuple(new TupleDef("policy", "root type", true, "POLICY")
                        .addAttribute(AttributeDef.builder().name("number").type("string").columnName("NR").build())
                        .addAttribute(AttributeDef.builder().name("insured").type("person").collection(true).gmoBinding("YES").build()))
                .addTuple(new TupleDef("person", null, false, null)
                        .addAttribute(AttributeDef.builder().name("age").type("integer")
                                .suggestedValueProvider("enum").suggestedValueSettings("values=1,2").build()));

        GmoSandbox sandbox = new SandboxConverter().createSandbox(def);

        assertThat(sandbox.getEntities()).extracting(GmoSandboxEntity::getName).containsExactly("policy", "person");
        GmoSandboxEntity policy = sandbox.getEntities().get(0);
        assertThat(policy.isRoot()).isTrue();
        assertThat(policy.getTableName()).isEqualTo(Optional.of("POLICY"));
        assertThat(sandbox.getEntities().get(1).getTableName()).isEmpty();

        GmoSandboxAttribute number = policy.findAttribute("number");
        assertThat(number.isSimpleType()).isTrue();
        assertThat(number.isColumnMapping()).isTrue();
        assertThat(number.getGmoBinding()).isEqualTo("NO");
        GmoSandboxAttribute insured = policy.findAttribute("insured");
        assertThat(insured.isSimpleType()).isFalse();
        assertThat(insured.isCollection()).isTrue();
        assertThat(insured.getGmoBinding()).isEqualTo("YES");
        assertThat(policy.findAttribute("missing")).isNull();
        assertThat(sandbox.getEntities().get(1).findAttribute("age").getSuggestedValue().getValueProviderName()).isEqualTo("enum");
    }

    @Test
    void sortPutsTheRootFirstThenByName() {
        GmoSandbox sandbox = new GmoSandbox(0, java.util.List.of(
                GmoSandboxEntity.builder().name("b").build(),
                GmoSandboxEntity.builder().name("root").root(true).build(),
                GmoSandboxEntity.builder().name("a").build()));

        sandbox.sort();

        assertThat(sandbox.getEntities()).extracting(GmoSandboxEntity::getName).containsExactly("root", "a", "b");
    }
}
