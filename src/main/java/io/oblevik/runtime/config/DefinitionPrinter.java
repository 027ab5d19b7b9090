/*
 * Turns a bundle's tuple definitions back into definition text. print walks the tuples in order,
 * printTuple writes each header and its attribute list, and printAttribute writes one attribute's
 * optional clauses. word and quote decide how names and texts are spelled so that they read back
 * unchanged. The only state is the bundle and the layout flag, both fixed by the two factory
 * methods.
 */
package io.oblevik.runtime.config;

import io.oblevik.runtime.model.def.AttributeDef;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;

import java.util.Set;

/**
 * Writes a BundleDef in the grammar DefinitionParser reads. The pretty form puts each attribute
 * on its own indented line and separates types by a blank line (the form stored in snapshots);
 * the standard form puts each type on one line.
 */
public class DefinitionPrinter {

    /**
     * Names equal to any of these words are quoted by word, so that they are not read back as
     * keywords.
     */
    private static final Set<String> KEYWORDS = Set.of("type", "root", "table", "desc", "column", "binding", "suggest");

    private final BundleDef bundle;
    private final boolean pretty;

    private DefinitionPrinter(BundleDef bundle, boolean pretty) {
        this.bundle = bundle;
        this.pretty = pretty;
    }

    public static DefinitionPrinter prettyPrinter(BundleDef bundle) {
        return new DefinitionPrinter(bundle, true);
    }

    public static DefinitionPrinter standardPrinter(BundleDef bundle) {
        return new DefinitionPrinter(bundle, false);
    }

    public String print() {
        StringBuilder sb = new StringBuilder();
        // A null bundle prints as the empty string.
        if (bundle == null) {
            return "";
        }
        for (TupleDef tuple : bundle.getTuples()) {
            // The separator goes only before the second and later tuples, so the output has no
            // leading or trailing blank lines.
            if (sb.length() > 0) {
                sb.append(pretty ? "\n\n" : "\n");
            }
            printTuple(sb, tuple);
        }
        return sb.toString();
    }

    private void printTuple(StringBuilder sb, TupleDef tuple) {
        sb.append("type ").append(word(tuple.getName()));
        if (tuple.isRoot()) {
            sb.append(" root");
        }
        // Table and description clauses are written only when set, so an absent value stays absent
        // after reading back.
        if (tuple.getTableName() != null) {
            sb.append(" table ").append(word(tuple.getTableName()));
        }
        if (tuple.getDescription() != null) {
            sb.append(" desc ").append(quote(tuple.getDescription()));
        }
        sb.append(" {");
        boolean first = true;
        for (AttributeDef attribute : tuple.getAttributes()) {
            // Example: attributes a : x and b : y print as "type T { a : x; b : y }" in the
            // standard form, and in the pretty form as "type T {", then each attribute on its own
            // line indented four spaces, then "}".
            sb.append(pretty ? "\n    " : first ? " " : "; ");
            printAttribute(sb, attribute);
            first = false;
        }
        // A tuple with no attributes prints "type T {}" in both forms.
        sb.append(pretty ? (first ? "" : "\n") + "}" : (first ? "}" : " }"));
    }

    private void printAttribute(StringBuilder sb, AttributeDef attribute) {
        sb.append(word(attribute.getName())).append(" : ").append(word(attribute.getType()));
        if (attribute.isCollection()) {
            sb.append("[]");
        }
        if (attribute.getColumnName() != null) {
            sb.append(" column ").append(word(attribute.getColumnName()));
        }
        // The binding is written only when it differs from the default, and it is appended as is,
        // with neither word nor quote.
        if (!AttributeDef.DEFAULT_BINDING.equals(attribute.getGmoBinding())) {
            sb.append(" binding ").append(attribute.getGmoBinding());
        }
        if (attribute.getDescription() != null) {
            sb.append(" desc ").append(quote(attribute.getDescription()));
        }
        if (attribute.getSuggestedValueProvider() != null) {
            sb.append(" suggest ").append(quote(attribute.getSuggestedValueProvider()));
            // Settings are written only after a provider; settings without a provider are not
            // printed.
            if (attribute.getSuggestedValueSettings() != null) {
                sb.append(' ').append(quote(attribute.getSuggestedValueSettings()));
            }
        }
    }

    /**
     * A name as a bare identifier when it reads back as one, otherwise quoted.
     */
    private static String word(String name) {
        // Example: "type" is a keyword, so it prints in double quotes; an empty name is always
        // quoted.
        if (name.isEmpty() || KEYWORDS.contains(name) || !DefinitionParser.isWordStart(name.charAt(0))) {
            return quote(name);
        }
        for (int i = 1; i < name.length(); i++) {
            if (!DefinitionParser.isWordPart(name.charAt(i))) {
                return quote(name);
            }
        }
        return name;
    }

    /**
     * Escapes the quote, the backslash, newline, carriage return and tab; every other character is
     * copied unchanged, so a"b prints as "a\"b".
     */
    private static String quote(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
