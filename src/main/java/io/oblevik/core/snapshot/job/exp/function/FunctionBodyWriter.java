package io.oblevik.core.snapshot.job.exp.function;

import com.moandjiezana.toml.TomlWriter;

import io.oblevik.core.mp.api.dto.function.PythonFunctionDto;
import io.oblevik.core.snapshot.model.FunctionModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionArgumentModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionAttributesModel;
import io.oblevik.runtime.function.FunctionType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.text.translate.LookupTranslator;

public class FunctionBodyWriter {

    /**
     * This header is written unescaped right after the name line, and it tells anyone editing the
     * file which escapes the block content uses.
     */
    private static final String COMMENT_HEADER = "# DO NOT REMOVE, MOVE OR MODIFY THIS COMMENT\n" +
            "# unless you know what you're doing. Incorrect content will cause error during import.\n" +
            "# IMPORTANT: these escape sequences MUST be used inside this comment: '/' -> '\\/', '\\' -> '\\\\'\n\n";

    // Escapes backslashes and slashes so the attributes can't break out of the surrounding comment
    private static final Map<CharSequence, CharSequence> ESCAPE_MAP =
            Collections.unmodifiableMap(Arrays.stream(new String[][] {{"\\", "\\\\"}, {"/", "\\/"}}).collect(
                    Collectors.toMap(pair -> pair[0], pair -> pair[1])));

    /**
     * '.' does not match a newline, so each newline-terminated line is matched on its own, empty
     * lines included. For example, 'a = 1\n' becomes '# a = 1\n'.
     */
    private static final String LINE_TO_COMMENT = "(.*)\n";
    private static final String COMMENTED_LINE_WITH_HASH = "# $1\n";

    /**
     * Both helpers are created once per writer instance and reused for every file it writes.
     */
    private LookupTranslator escaper = new LookupTranslator(ESCAPE_MAP);

    private TomlWriter tomlWriter = new TomlWriter();

    public void write(String functionName, Path functionPath, FunctionModel function) throws IOException {
        FunctionAttributesModel attributes = prepareAttributesModel(function);
        // newBufferedWriter with no options truncates an existing file. try-with-resources closes
        // the stream even when a write fails, and the IOException then reaches the caller.
        try (BufferedWriter writer = Files.newBufferedWriter(functionPath, StandardCharsets.UTF_8)) {
            if (areHashedCommentsSupported(function)) {
                writeAttributesWithHashChars(functionName, writer, attributes);
            } else {
                writeAttributesWithDefaultChars(functionName, writer, attributes);
            }
            // A null body is written as an empty string, so the file then holds only the attribute
            // block.
            String body = function.getImplementation().getBody();
            writeBody(writer, body == null ? "" : body);
        }
    }

    private FunctionAttributesModel prepareAttributesModel(FunctionModel function) {
        List<String> categories = getCategories(function);
        List<FunctionArgumentModel> args = getFunctionArgumentModels(function);
        return new FunctionAttributesModel(args, categories, function.getLogLevel(), function.getDescription());
    }

    private static List<String> getCategories(FunctionModel function) {
        // A null category list becomes an empty list, so the attribute model always receives a
        // list.
        List<String> categories = function.getCategories();
        if (categories == null) {
            return Collections.emptyList();
        }
        return categories;
    }

    private static List<FunctionArgumentModel> getFunctionArgumentModels(FunctionModel function) {
        // Flows contribute no arguments. For any other type, each argument maps to its name, the
        // enum constant name of its data type and its specified class canonical name, in argument
        // order.
        if (FunctionType.FLOW.isEqualTo(function.getImplementation().getType())) {
            return Collections.emptyList();
        }
        return function.getImplementation().getArguments().stream().map(a ->
                new FunctionArgumentModel(a.getName(), a.getDataType().name(), a.getSpecifiedClassCanonicalName())
        ).collect(Collectors.toList());
    }

    /**
     * Only a PythonFunctionDto implementation selects the hash style; every other implementation
     * type gets the slash-star block.
     */
    private boolean areHashedCommentsSupported(FunctionModel function) {
        return function.getImplementation() instanceof PythonFunctionDto;
    }

    private void writeBody(BufferedWriter writer, String body) throws IOException {
        writer.write(body);
    }

    private void writeAttributesWithHashChars(String functionName, BufferedWriter writer, FunctionAttributesModel attributes) throws IOException {
        writer.write("##");
        writeNameAndCommentHeader(functionName, writer);
        // Lines are prefixed before escaping, and the translator changes only backslashes and
        // slashes, so the added '# ' is left as is. A value 'a/b' is written as 'a\/b'.
        writer.write(escaper.translate(tomlWriter.write(attributes).replaceAll(LINE_TO_COMMENT, COMMENTED_LINE_WITH_HASH)));
        writer.write("##\n\n");
    }

    private void writeNameAndCommentHeader(String functionName, BufferedWriter writer) throws IOException {
        writer.write(createNameWithPackagePath(functionName));
        writer.write("\n\n");
        writer.write(COMMENT_HEADER);
    }

    private void writeAttributesWithDefaultChars(String functionName, BufferedWriter writer, FunctionAttributesModel attributes) throws IOException {
        writer.write("/*\n");
        writeNameAndCommentHeader(functionName, writer);
        writer.write(escaper.translate(tomlWriter.write(attributes)));
        writer.write("*/\n\n");
    }

    private String createNameWithPackagePath(String functionName) {
        return "#Full code: " + functionName;
    }

}
