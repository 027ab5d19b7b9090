/*
 * Drives Files.walkFileTree with a visitor that carries a state object per folder, and each state
 * records its enter, file and leave callbacks in one shared event list. A state's mapping function
 * picks the state of each subfolder from its path. A folder whose mapping yields no state goes to
 * onUnknownSubFolderState, and, as the expected events show, its contents are not visited. A
 * second test checks the two-name mapper on its own.
 */
package io.oblevik.core.utils.files;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractStatefulFileVisitorTest {

    /**
     * Every Recording is an inner class of the test instance, so all of them write to this one
     * list and it shows the callback order across states.
     */
    private final List<String> events = new ArrayList<>();

    private class Recording extends FolderState {
        private final String name;

        Recording(String name) {
            this.name = name;
        }

        @Override
        protected FileVisitResult preVisit(Path dir) {
            events.add(name + " enter " + dir.getFileName());
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult visitFile(Path file) {
            events.add(name + " file " + file.getFileName());
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult postVisit(Path dir) {
            events.add(name + " leave " + dir.getFileName());
            return FileVisitResult.CONTINUE;
        }
    }

    private class Visitor extends AbstractStatefulFileVisitor {
        Visitor(FolderState start) {
            super(start);
        }

        @Override
        protected void onUnknownSubFolderState(Path dir, FolderState parentState) {
            // Logs the folder instead of entering it; the test expects no event below it, such as
            // deep or b.par.
            events.add("unknown " + dir.getFileName());
        }

        @Override
        protected FileVisitResult onVisitDirectoryFailure(Path dir, IOException exc) {
            // Read failures are ignored so the walk goes on.
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult onVisitFileFailure(Path file, IOException exc) {
            return FileVisitResult.CONTINUE;
        }
    }

    @Test
    void givesEachFolderTheStateOfItsParentsMappingAndSkipsUnknownOnes(@TempDir Path root) throws IOException {
        Files.createDirectories(root.resolve("global/element"));
        Files.writeString(root.resolve("global/element/a.par"), "x");
        Files.createDirectories(root.resolve("other/deep"));
        Files.writeString(root.resolve("other/deep/b.par"), "x");
        Recording rootState = new Recording("root");
        Recording global = new Recording("global");
        Recording element = new Recording("element");
        // Root maps only a subfolder named global to a state, so other gets none; the profiles
        // entry has no matching folder and produces no events.
        rootState.setStateChangeFunction(FolderState.createAccept2NamesMapper("global", global, "profiles", new Recording("profiles")));
        // Every subfolder of global gets the element state, whatever its name.
        global.setStateChangeFunction(dir -> element);

        Files.walkFileTree(root, new Visitor(rootState));

        // Order between siblings depends on the file system, so the events are compared without
        // order and the nesting is checked separately below.
        assertThat(events).containsExactlyInAnyOrder(
                "root enter " + root.getFileName(),
                "global enter global",
                "element enter element",
                "element file a.par",
                "element leave element",
                "global leave global",
                "unknown other",
                "root leave " + root.getFileName());
        assertThat(events.indexOf("element file a.par")).isBetween(events.indexOf("element enter element"), events.indexOf("element leave element"));
    }

    @Test
    void mapperAcceptsOnlyTheTwoNames() {
        Recording first = new Recording("1");
        Recording second = new Recording("2");
        var mapper = FolderState.createAccept2NamesMapper("global", first, "profiles", second);

        // Only the last path segment counts, so x/global matches global.
        assertThat(mapper.apply(Path.of("x/global"))).isSameAs(first);
        assertThat(mapper.apply(Path.of("profiles"))).isSameAs(second);
        // An unmatched name yields null, which in the first test makes the visitor report the
        // folder as unknown.
        assertThat(mapper.apply(Path.of("x/regions"))).isNull();
    }
}
