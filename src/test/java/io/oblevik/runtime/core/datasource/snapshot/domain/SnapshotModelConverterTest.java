/*
 * Tests snapshot files written and read back through SnapshotModelConverter with the TOML parser,
 * for parameter definitions, attribute lists and plain description maps, along with failure on
 * malformed TOML and the PathUtils helpers. Every test writes into a JUnit temporary directory.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.runtime.core.datasource.snapshot.parameter.MatrixRef;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterInputLevelModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SnapshotModelConverterTest {

    @TempDir
    Path dir;

    @Test
    void parameterDefinitionRoundTrip() throws Exception {
        // Each converter is tied to one model class and one file parser; write serialises a model
        // to a file and createModel reads it back into that class.
        SnapshotModelConverter<ParameterModel> converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), ParameterModel.class);
        ParameterModel model = new ParameterModel();
        model.setCode(" a.b ");
        model.setDictionary(true);
        model.setCategories(List.of());
        model.setMatrixRef(new MatrixRef("owner", "P", null, null));
        ParameterInputLevelModel level = new ParameterInputLevelModel();
        level.setCode("in");
        level.setReverseMatcher(true);
        model.setInputLevel(List.of(level));
        // The directories x/y do not exist in the fresh temporary directory, so write has to
        // create them.
        Path file = dir.resolve("x/y/b.def");

        converter.write(file, model);
        // trimCode turns ' a.b ' into 'a.b'.
        ParameterModel read = converter.createModel(file).trimCode();

        assertThat(read.getCode()).isEqualTo("a.b");
        assertThat(read.isDictionary()).isTrue();
        assertThat(read.getCategories()).isEmpty();
        // MatrixRef fields left null come back null, so the refs compare equal.
        assertThat(read.getMatrixRef()).isEqualTo(new MatrixRef("owner", "P", null, null));
        assertThat(read.getInputLevel()).singleElement().satisfies(l -> {
            assertThat(l.getCode()).isEqualTo("in");
            assertThat(l.isReverseMatcher()).isTrue();
        });
        // Output levels were never set, yet they read back as an empty list rather than null.
        assertThat(read.getOutputLevel()).isEmpty();
    }

    @Test
    void attributesAndDescriptionRoundTrip() throws Exception {
        SnapshotModelConverter<DomainElementAttributesWrapper> converter =
                new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementAttributesWrapper.class);
        // The last field holds a slash and a backslash, checking that path-like text is written
        // and read back intact.
        List<DomainAttributeModel> attributes = new ArrayList<>(List.of(new DomainAttributeModel("code", "n", "d", null, "PARAMETER", "x/y\\z")));
        Path file = dir.resolve("attributes.toml");

        // The second write to the same file does not fail, and the file still reads back to the
        // single attribute.
        converter.write(file, new DomainElementAttributesWrapper(attributes, null), 2);
        converter.write(file, new DomainElementAttributesWrapper(attributes, null), 2);
        DomainElementAttributesWrapper read = converter.createModel(file);

        assertThat(read.getAttr()).containsExactlyElementsOf(attributes);
        // A null local attribute list stays null after the round trip.
        assertThat(read.getLocalAttr()).isNull();

        @SuppressWarnings("rawtypes")
        SnapshotModelConverter<Map> descriptions = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), Map.class);
        Path info = dir.resolve("R.info");
        descriptions.write(info, Map.of("description", "region \"R\""));
        assertThat(descriptions.createModel(info)).containsEntry("description", "region \"R\"");
    }

    @Test
    void brokenTomlFailsWithIllegalState() throws Exception {
        // An unterminated string and an unclosed array make the text invalid TOML, which the
        // converter reports as IllegalStateException.
        Path file = Files.writeString(dir.resolve("broken.def"), "code = \"open\nlabel = [\n");
        SnapshotModelConverter<ParameterModel> converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), ParameterModel.class);

        assertThatThrownBy(() -> converter.createModel(file)).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void pathUtils() throws Exception {
        // Each dot in a name becomes a path segment.
        assertThat(PathUtils.nameToPath("a.b.c")).isEqualTo(Path.of("a", "b", "c"));
        // A trailing slash is dropped, and the bracketed keys stay.
        assertThat(PathUtils.normalizePath("/policy[P1]/risk[R2]/")).isEqualTo("/policy[P1]/risk[R2]");
        // createFile makes the missing directories p/q and returns the new file's path, whose last
        // element is its name.
        Path created = PathUtils.createFile(dir.resolve("p/q"), "f.txt");
        assertThat(PathUtils.hasFile(dir.resolve("p/q"), "f.txt")).isTrue();
        assertThat(PathUtils.getLastElement(created)).isEqualTo("f.txt");
        // Creating the same file again through the one-argument form throws
        // FileAlreadyExistsException.
        assertThatThrownBy(() -> PathUtils.createFile(created)).isInstanceOf(FileAlreadyExistsException.class);
    }
}
