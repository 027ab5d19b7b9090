package io.oblevik.runtime.core.datasource.snapshot.function;

import com.moandjiezana.toml.Toml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a function file written on export: an attribute comment, an empty line and the body.
 * The comment is either a block comment ("/*" ... "*&#47;" lines) or, for Python, a block that
 * starts with "##" and ends with a line "##" and whose lines start with "# ".
 * Inside the comment the first line names the function, a fixed header follows, then the
 * attributes as TOML with '\' and '/' escaped as "\\" and "\/".
 */
public class FunctionFileExtractor {

    private static final Pattern BLOCK_COMMENT = Pattern.compile("\\A/\\*\\r?\\n(.*?\\r?\\n)?\\*/[ \\t]*(?:\\r?\\n|\\z)(.*)\\z", Pattern.DOTALL);
    private static final Pattern HASH_COMMENT = Pattern.compile("\\A##(.*?\\r?\\n)##[ \\t]*(?:\\r?\\n|\\z)(.*)\\z", Pattern.DOTALL);
    private static final Pattern LEADING_EMPTY_LINE = Pattern.compile("\\A\\r?\\n");
    private static final String NAME_LINE_START = "#Full code:";
    private static final List<String> HEADER_LINES = List.of(
            "DO NOT REMOVE, MOVE OR MODIFY THIS COMMENT",
            "unless you know what you're doing. Incorrect content will cause error during import.",
            "IMPORTANT: these escape sequences MUST be used inside this comment: '/' -> '\\/', '\\' -> '\\\\'");
    private static final String HASH_PREFIX = "# ";

    /**
     * @throws IllegalStateException             when the attributes are not valid TOML
     * @throws MissingFunctionAttributeException when the file has no attribute comment
     */
    public FunctionResult readAttributesFromMatcher(Path file) throws IOException, MissingFunctionAttributeException {
        String content = Files.readString(file, StandardCharsets.UTF_8);
        if (content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }
        Matcher block = BLOCK_COMMENT.matcher(content);
        if (block.matches()) {
            return result(block.group(1) == null ? "" : block.group(1), false, block.group(2));
        }
        Matcher hash = HASH_COMMENT.matcher(content);
        if (hash.matches()) {
            return result(hash.group(1), true, hash.group(2));
        }
        throw new MissingFunctionAttributeException("No attribute comment in " + file);
    }

    private FunctionResult result(String comment, boolean hashed, String rest) throws MissingFunctionAttributeException {
        String toml = extractToml(comment, hashed);
        FunctionAttributesModel attributes = new Toml().read(unescape(toml)).to(FunctionAttributesModel.class);
        String body = LEADING_EMPTY_LINE.matcher(rest).replaceFirst("");
        return new FunctionResult(attributes, body);
    }

    private String extractToml(String comment, boolean hashed) throws MissingFunctionAttributeException {
        String[] lines = comment.split("\\r?\\n", -1);
        if (lines.length == 0 || !stripHash(lines[0], hashed).startsWith(NAME_LINE_START)) {
            throw new MissingFunctionAttributeException("The attribute comment does not start with \"" + NAME_LINE_START + "\"");
        }
        StringBuilder toml = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (hashed) {
                if (HEADER_LINES.contains(stripHash(line, true))) {
                    continue;
                }
                line = stripHash(line, true);
            }
            toml.append(line).append('\n');
        }
        return toml.toString();
    }

    private static String stripHash(String line, boolean hashed) {
        if (!hashed) {
            return line;
        }
        // the first line of the Python form reads "###Full code: <name>" ("##" + "#Full code")
        if (line.startsWith("#" + NAME_LINE_START)) {
            return line.substring(1);
        }
        if (line.startsWith(HASH_PREFIX)) {
            return line.substring(HASH_PREFIX.length());
        }
        return "#".equals(line.trim()) ? "" : line;
    }

    /**
     * Reverses the export escaping in one pass: "\\" gives '\', "\/" gives '/'.
     */
    static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == '\\' || text.charAt(i + 1) == '/')) {
                out.append(text.charAt(++i));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
