/*
 * Tests reading function source files whose attributes sit in a leading comment: a Full code line,
 * a fixed warning header, then TOML, with the function body after the comment.
 * readAttributesFromMatcher returns the parsed attributes together with that body, for
 * block-comment and hash-comment forms. Lists the comment leaves out stay null, and broken TOML, a
 * missing comment or a missing name line fail.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.core.datasource.snapshot.flow.FlowFileExtractor;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class FunctionFileExtractorTest {

    /**
     * Header lines the files carry as written; they state that '/' and the backslash are escaped
     * inside the comment, which the extractor undoes.
     */
    private static final String HEADER = "# DO NOT REMOVE, MOVE OR MODIFY THIS COMMENT\n"
            + "# unless you know what you're doing. Incorrect content will cause error during import.\n"
            + "# IMPORTANT: these escape sequences MUST be used inside this comment: '/' -> '\\/', '\\' -> '\\\\'\n\n";

    @TempDir
    Path dir;

    @Test
    void readsBlockCommentFormAndKeepsBodyUnchanged() throws Exception {
        // In the file the description reads path a\/b followed by four backslashes; the expected
        // value has a plain slash and one backslash, so both the comment escaping and the TOML
        // string escaping are undone.
        Path file = write("f.js", "/*\n#Full code: a.b\n\n" + HEADER
                + "categories = [\"C1\"]\nlogLevel = \"INFO\"\ndescription = \"path a\\/b and \\\\\\\\ back\"\n"
                + "[[arguments]]\n  name = \"x\"\n  type = \"INTEGER\"\n"
                + "*/\n\nreturn x;\n/* not the end */\n");

        FunctionResult result = new FunctionFileExtractor().readAttributesFromMatcher(file);

        assertThat(result.getAttributes().getCategories()).containsExactly("C1");
        assertThat(result.getAttributes().getLogLevel()).isEqualTo(FunctionLogLevel.INFO);
        assertThat(result.getAttributes().getDescription()).isEqualTo("path a/b and \\ back");
        assertThat(result.getAttributes().getArguments()).singleElement()
                .satisfies(argument -> {
                    assertThat(argument.getName()).isEqualTo("x");
                    assertThat(argument.getType()).isEqualTo("INTEGER");
                });
        assertThat(result.getBody()).isEqualTo("return x;\n/* not the end */\n");
    }

    @Test
    void readsPythonHashFormAndEmptyLists() throws Exception {
        // In the hash form, ### plus the name line opens the comment, every TOML line is prefixed
        // with '# ', and ## closes it.
        Path file = write("f.py", "###Full code: a.b\n\n" + HEADER
                + "# arguments = []\n# categories = []\n# description = \"d\"\n##\n\nprint(1)\n");

        FunctionResult result = new FunctionFileExtractor().readAttributesFromMatcher(file);

        // Lists written as empty read back empty, unlike lists that are left out.
        assertThat(result.getAttributes().getArguments()).isEmpty();
        assertThat(result.getAttributes().getCategories()).isEmpty();
        assertThat(result.getAttributes().getDescription()).isEqualTo("d");
        assertThat(result.getBody()).isEqualTo("print(1)\n");
    }

    @Test
    void missingListsStayNullSoTheReaderCanReportThem() throws Exception {
        // A flow file uses the same block-comment layout, is read by FlowFileExtractor, and keeps
        // a body with no trailing newline as it is.
        Path file = write("f.flow", "/*\n#Full code: f\n\n" + HEADER + "description = \"d\"\n*/\n\nbody");

        FunctionResult result = new FlowFileExtractor().readAttributesFromMatcher(file);

        // Lists the comment does not mention come back null, not empty.
        assertThat(result.getAttributes().getArguments()).isNull();
        assertThat(result.getAttributes().getCategories()).isNull();
        assertThat(result.getBody()).isEqualTo("body");
    }

    @Test
    void brokenTomlAndMissingCommentFail() throws Exception {
        Path brokenToml = write("broken.js", "/*\n#Full code: f\n\n" + HEADER + "categories = [\n*/\n\nbody");
        Path noComment = write("plain.js", "return 1;\n");
        Path noNameLine = write("noname.js", "/*\ncategories = []\n*/\n\nbody");

        FunctionFileExtractor extractor = new FunctionFileExtractor();

        // Malformed TOML gives IllegalStateException, while a file with no attribute comment, or a
        // comment without the Full code line, gives MissingFunctionAttributeException.
        assertThatThrownBy(() -> extractor.readAttributesFromMatcher(brokenToml)).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> extractor.readAttributesFromMatcher(noComment)).isInstanceOf(MissingFunctionAttributeException.class);
        assertThatThrownBy(() -> extractor.readAttributesFromMatcher(noNameLine)).isInstanceOf(MissingFunctionAttributeException.class);
    }

    @Test
    void unescapesInOnePass() {
        // Output is never scanned again: backslash-slash becomes a slash, a doubled backslash
        // becomes one and the slash after it stays, four backslashes become two, and backslash-n
        // is kept as it is.
        assertThat(FunctionFileExtractor.unescape("a\\/b \\\\/ \\\\\\\\ \\n")).isEqualTo("a/b \\/ \\\\ \\n");
    }

    private Path write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8);
    }
}
