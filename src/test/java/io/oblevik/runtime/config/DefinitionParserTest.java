/*
 * Checks that bundle definitions survive a print-then-parse round trip in both printer layouts,
 * that hand-written text with comments, semicolons and defaults parses into the expected tuples
 * and attributes, and that syntax errors give their line and column. Each test builds its own
 * input; only sample() is shared, and its descriptions and settings hold quotes, a newline and
 * backslashes, so the printers' escaping is exercised.
 */
package io.oblevik.runtime.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.runtime.model.def.AttributeDef;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;

import org.junit.jupiter.api.Test;

class DefinitionParserTest {

    /**
     * Three tuples cover the shapes the printers must handle: a root tuple with a table name, a
     * collection attribute, binding and suggestion settings; a plain tuple with one attribute; and
     * a tuple with no attributes at all.
     */
    private static BundleDef sample() {
        return new BundleDef()
                .addTuple(new TupleDef("Client", "The \"main\" client\nline 2", true, "CLIENT_T")
                        .addAttribute(AttributeDef.builder().name("name").type("string").columnName("NAME")
                                .gmoBinding("GENERIC").description("Client name").build())
                        .addAttribute(AttributeDef.builder().name("addresses").type("Address").collection(true).build())
                        .addAttribute(AttributeDef.builder().name("desc").type("string")
                                .suggestedValueProvider("dictionary").suggestedValueSettings("{\"code\":\"x\\\\y\"}").build()))
                .addTuple(new TupleDef("Address", null, false, null)
                        .addAttribute(AttributeDef.builder().name("city").type("string").gmoBinding("YES").build()))
                .addTuple(new TupleDef("Empty type", null, false, null));
    }

    @Test
    void prettyAndStandardFormsReadBackToTheSameBundle() {
        BundleDef bundle = sample();

        String pretty = DefinitionPrinter.prettyPrinter(bundle).print();
        String standard = DefinitionPrinter.standardPrinter(bundle).print();

        // The round trip is judged by BundleDef equality, so both layouts must carry every field
        // that equality compares.
        assertThat(new DefinitionParser(pretty).parse()).isEqualTo(bundle);
        assertThat(new DefinitionParser(standard).parse()).isEqualTo(bundle);
        // The pretty layout puts each attribute on its own line indented by four spaces and writes
        // a collection as the element type followed by [].
        assertThat(pretty).contains("\n    addresses : Address[]\n");
        // The standard layout gives one line per tuple, so three tuples make three lines; the
        // newline inside the Client description must therefore be written escaped.
        assertThat(standard.lines()).hasSize(3);
    }

    @Test
    void readsHandWrittenTextWithCommentsAndDefaults() {
        // Text after # up to the end of the line is ignored, and both ';' and a line break
        // separate attributes.
        BundleDef bundle = new DefinitionParser("""
                # context of the profile
                type Policy root table POLICY {
                    number : string column NR binding yes ; premium : number
                    risks : Risk[]   # several
                }
                type Risk { code : string }
                """).parse();

        TupleDef policy = bundle.getTupleDef("Policy", true);
        assertThat(policy.isRoot()).isTrue();
        assertThat(policy.getTableName()).isEqualTo("POLICY");
        assertThat(policy.getAttributes()).extracting(AttributeDef::getName).containsExactly("number", "premium", "risks");
        // Lower-case yes comes back as YES, and premium, which names no binding, defaults to NO.
        assertThat(policy.getAttribute("number").getGmoBinding()).isEqualTo("YES");
        assertThat(policy.getAttribute("premium").getGmoBinding()).isEqualTo("NO");
        // Risk is declared as a tuple in the same bundle, so an attribute of that type is not
        // simple.
        assertThat(bundle.isSimpleType(policy.getAttribute("risks"))).isFalse();
        assertThat(policy.getAttribute("risks").isCollection()).isTrue();
        // The boolean picks what a miss does: true gives null, false throws
        // IllegalArgumentException.
        assertThat(bundle.getTupleDef("Unknown", true)).isNull();
        assertThatThrownBy(() -> bundle.getTupleDef("Unknown", false)).isInstanceOf(IllegalArgumentException.class);
        // Input holding only whitespace and a comment parses to an empty bundle instead of
        // failing.
        assertThat(new DefinitionParser("  # nothing\n").parse().getTuples()).isEmpty();
    }

    @Test
    void suggestWithoutSettingsMayBeFollowedByAQuotedAttributeName() {
        // After suggest with a provider and no settings, the quoted text on the next line starts a
        // new attribute, and quoting lets that name contain a space.
        TupleDef a = new DefinitionParser("type A {\n x : string suggest \"dict\"\n \"my attr\" : number\n}").parse()
                .getTupleDef("A", false);

        assertThat(a.getAttribute("x").getSuggestedValueProvider()).isEqualTo("dict");
        assertThat(a.getAttribute("x").getSuggestedValueSettings()).isNull();
        assertThat(a.getAttribute("my attr").getType()).isEqualTo("number");
    }

    @Test
    void reportsErrorsWithLineAndColumn() {
        assertThatThrownBy(() -> new DefinitionParser("type A {\n  x : string\n  y string\n}").parse())
                .isInstanceOf(DefinitionSyntaxException.class)
                .hasMessageContaining("line 3")
                .satisfies(e -> assertThat(((DefinitionSyntaxException) e).getColumn()).isEqualTo(3));
        assertThatThrownBy(() -> new DefinitionParser("type A {\n  x : string binding MAYBE\n}").parse())
                .hasMessageContaining("line 2").hasMessageContaining("binding");
        // A duplicate type is reported at the line of its second declaration.
        assertThatThrownBy(() -> new DefinitionParser("type A { x : string }\ntype A { }").parse())
                .hasMessageContaining("line 2").hasMessageContaining("duplicate type A");
        assertThatThrownBy(() -> new DefinitionParser("type A { x : string; x : number }").parse())
                .hasMessageContaining("duplicate attribute x");
        assertThatThrownBy(() -> new DefinitionParser("type A desc \"open {").parse())
                .hasMessageContaining("unterminated string");
        assertThatThrownBy(() -> new DefinitionParser("type A {\n x : string\n").parse())
                .hasMessageContaining("missing '}'");
        assertThatThrownBy(() -> new DefinitionParser("tipe A {}").parse())
                .hasMessageContaining("line 1, column 1");
    }
}
