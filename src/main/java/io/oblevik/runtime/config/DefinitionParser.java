/*
 * Turns definition text into a BundleDef in two passes. tokenize first splits the whole text into
 * words, strings and one-character symbols, each with its line and column, and ends the list with
 * an EOF token. A recursive-descent parser then walks that list through the cursor pos, using
 * peek, next and helpers that check token kinds. Any IllegalArgumentException raised while adding
 * a type or attribute is rethrown as a syntax error at the token where that type or attribute
 * began. The token list and cursor are instance fields reset at each parse call.
 */
package io.oblevik.runtime.config;

import io.oblevik.runtime.model.def.AttributeDef;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses the text of a context definition into a BundleDef. Grammar ('#' starts a comment up to
 * the end of the line; a word is an identifier or a double-quoted string with \" \\ \n \r \t
 * escapes):
 * <pre>
 * definition := { type }
 * type       := "type" word { "root" | "table" word | "desc" string } "{" { attribute [";"] } "}"
 * attribute  := word ":" word [ "[" "]" ] { "column" word | "binding" word | "desc" string
 *                                         | "suggest" string [ string ] }
 * </pre>
 * "[]" after the attribute type makes a collection; the binding is NO (default), YES or GENERIC.
 * Errors throw DefinitionSyntaxException with the line and column.
 */
public class DefinitionParser {

    private static final Set<String> BINDINGS = Set.of("NO", "YES", "GENERIC");

    private enum Kind { WORD, STRING, SYMBOL, EOF }

    /**
     * Line and column are 1-based and point at the token's first character; for a string, that is
     * the opening quote.
     */
    private record Token(Kind kind, String text, int line, int column) {
        boolean is(String symbolOrKeyword) {
            // Strings never match, so a quoted "{" or "root" is never taken as a symbol or
            // keyword. Words and symbols compare by exact, case-sensitive text.
            return kind != Kind.STRING && kind != Kind.EOF && text.equals(symbolOrKeyword);
        }

        String describe() {
            return kind == Kind.EOF ? "end of text" : kind == Kind.STRING ? "\"" + text + "\"" : "'" + text + "'";
        }
    }

    private final String text;
    private List<Token> tokens;
    private int pos;

    public DefinitionParser(String definitionText) {
        // Null text parses like empty text and yields an empty bundle.
        this.text = definitionText == null ? "" : definitionText;
    }

    public BundleDef parse() {
        tokens = tokenize();
        pos = 0;
        BundleDef bundle = new BundleDef();
        // Only EOF ends the loop; every other top-level token must be the unquoted keyword "type".
        while (peek().kind() != Kind.EOF) {
            Token start = expectKeyword("type");
            TupleDef tuple = parseType();
            try {
                bundle.addTuple(tuple);
            } catch (IllegalArgumentException e) {
                throw error(start, e.getMessage());
            }
        }
        return bundle;
    }

    private TupleDef parseType() {
        String name = word("type name");
        boolean root = false;
        String table = null;
        String description = null;
        // Options may appear in any order and may repeat, with a later table or desc overwriting
        // an earlier one. If the text ends before "{", next returns EOF and the else branch
        // reports "found end of text".
        while (!peek().is("{")) {
            Token option = next();
            if (option.is("root")) {
                root = true;
            } else if (option.is("table")) {
                table = word("table name");
            } else if (option.is("desc")) {
                description = string("description");
            } else {
                throw error(option, "expected root, table, desc or '{' after type " + name + ", found " + option.describe());
            }
        }
        // Consumes the "{" that ended the option loop.
        next();
        TupleDef tuple = new TupleDef(name, description, root, table);
        while (!peek().is("}")) {
            // Stray semicolons between attributes are skipped, so ";;" is accepted.
            if (peek().is(";")) {
                next();
                continue;
            }
            // The start token is kept so that errors from addAttribute point at the attribute's
            // name.
            Token start = peek();
            if (start.kind() == Kind.EOF) {
                throw error(start, "missing '}' of type " + name);
            }
            try {
                tuple.addAttribute(parseAttribute());
            } catch (IllegalArgumentException e) {
                throw error(start, e.getMessage());
            }
        }
        next();
        return tuple;
    }

    private AttributeDef parseAttribute() {
        AttributeDef.AttributeDefBuilder builder = AttributeDef.builder().name(word("attribute name"));
        expectSymbol(":");
        builder.type(word("attribute type"));
        // "[" must be followed directly by "]"; "[x]" fails in expectSymbol at the x.
        if (peek().is("[")) {
            next();
            expectSymbol("]");
            builder.collection(true);
        }
        while (!endOfAttribute()) {
            Token option = next();
            if (option.is("column")) {
                builder.columnName(word("column name"));
            } else if (option.is("binding")) {
                // The token is peeked before word consumes it, so an invalid binding is reported
                // at the binding value itself.
                Token value = peek();
                // Upper-casing makes the binding case-insensitive, so "yes" is stored as YES.
                String binding = word("binding").toUpperCase(Locale.ROOT);
                if (!BINDINGS.contains(binding)) {
                    throw error(value, "binding must be NO, YES or GENERIC, found " + value.describe());
                }
                builder.gmoBinding(binding);
            } else if (option.is("desc")) {
                builder.description(string("description"));
            } else if (option.is("suggest")) {
                builder.suggestedValueProvider(string("suggested value provider"));
                // The second string is taken only if it does not start the next attribute. In
                // suggest "p" "x": t, the "x" followed by ':' is a quoted attribute name, so the
                // settings stay unset.
                if (peek().kind() == Kind.STRING && !endOfAttribute()) {
                    builder.suggestedValueSettings(next().text());
                }
            } else {
                throw error(option, "expected column, binding, desc, suggest or end of attribute, found " + option.describe());
            }
        }
        return builder.build();
    }

    /**
     * An attribute ends at ';', '}' or where the next attribute ("word :") starts.
     */
    private boolean endOfAttribute() {
        Token t = peek();
        if (t.is(";") || t.is("}") || t.kind() == Kind.EOF) {
            return true;
        }
        Token after = pos + 1 < tokens.size() ? tokens.get(pos + 1) : t;
        // This check lets attributes run together without ';'. In a: int b: int, the b followed by
        // ':' ends attribute a. An option word followed by ':' is therefore read as a new
        // attribute's name.
        return (t.kind() == Kind.WORD || t.kind() == Kind.STRING) && after.is(":");
    }

    private Token peek() {
        return tokens.get(pos);
    }

    /**
     * next never moves past EOF, so reading at the end keeps returning EOF and the callers report
     * an error instead of overrunning the list.
     */
    private Token next() {
        Token t = tokens.get(pos);
        if (t.kind() != Kind.EOF) {
            pos++;
        }
        return t;
    }

    /**
     * Quoted strings are accepted as words, so names may contain characters that isWordPart
     * rejects.
     */
    private String word(String what) {
        Token t = next();
        if (t.kind() != Kind.WORD && t.kind() != Kind.STRING) {
            throw error(t, "expected " + what + ", found " + t.describe());
        }
        return t.text();
    }

    private String string(String what) {
        Token t = next();
        if (t.kind() != Kind.STRING) {
            throw error(t, "expected quoted " + what + ", found " + t.describe());
        }
        return t.text();
    }

    private Token expectKeyword(String keyword) {
        Token t = next();
        if (t.kind() != Kind.WORD || !t.text().equals(keyword)) {
            throw error(t, "expected '" + keyword + "', found " + t.describe());
        }
        return t;
    }

    private void expectSymbol(String symbol) {
        Token t = next();
        if (!(t.kind() == Kind.SYMBOL && t.text().equals(symbol))) {
            throw error(t, "expected '" + symbol + "', found " + t.describe());
        }
    }

    private static DefinitionSyntaxException error(Token at, String message) {
        return new DefinitionSyntaxException(at.line(), at.column(), message);
    }

    /**
     * Digits cannot start a word, so text such as 1abc fails in tokenize as an unexpected
     * character '1'.
     */
    static boolean isWordStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    static boolean isWordPart(char c) {
        // '.' and '-' are allowed inside a word, so a.b-c is read as one word.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '-';
    }

    private List<Token> tokenize() {
        List<Token> result = new ArrayList<>();
        int line = 1;
        int lineStart = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The 1-based column comes from lineStart, which is moved forward at each newline.
            int column = i - lineStart + 1;
            // Newline is tested before isWhitespace, which also matches '\n', because only this
            // branch advances the line count. A '\r' is skipped as plain whitespace.
            if (c == '\n') {
                line++;
                lineStart = i + 1;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                // The comment stops at the '\n' without consuming it, so the next round still
                // counts that line.
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if ("{}:;[]".indexOf(c) >= 0) {
                result.add(new Token(Kind.SYMBOL, String.valueOf(c), line, column));
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                // A string may span lines, so the token and any unterminated-string error report
                // the line and column where the string began.
                int startLine = line;
                i++;
                while (true) {
                    if (i >= text.length()) {
                        throw new DefinitionSyntaxException(startLine, column, "unterminated string");
                    }
                    char s = text.charAt(i);
                    if (s == '"') {
                        i++;
                        break;
                    }
                    if (s == '\\') {
                        if (i + 1 >= text.length()) {
                            throw new DefinitionSyntaxException(startLine, column, "unterminated string");
                        }
                        char e = text.charAt(i + 1);
                        switch (e) {
                            case 'n' -> sb.append('\n');
                            case 'r' -> sb.append('\r');
                            case 't' -> sb.append('\t');
                            case '"', '\\' -> sb.append(e);
                            // An unknown escape is reported at the backslash on the current line,
                            // which may be later than the string's start line.
                            default -> throw new DefinitionSyntaxException(line, i - lineStart + 1, "unknown escape \\" + e);
                        }
                        i += 2;
                        continue;
                    }
                    // Raw newlines inside a string are kept in its text and counted, so later
                    // tokens get correct line numbers.
                    if (s == '\n') {
                        line++;
                        lineStart = i + 1;
                    }
                    sb.append(s);
                    i++;
                }
                result.add(new Token(Kind.STRING, sb.toString(), startLine, column));
            } else if (isWordStart(c)) {
                int start = i;
                while (i < text.length() && isWordPart(text.charAt(i))) {
                    i++;
                }
                result.add(new Token(Kind.WORD, text.substring(start, i), line, column));
            } else {
                throw new DefinitionSyntaxException(line, column, "unexpected character '" + c + "'");
            }
        }
        result.add(new Token(Kind.EOF, "", line, text.length() - lineStart + 1));
        return result;
    }
}
