package io.oblevik.core.utils.files;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;

/**
 * What to do in one kind of folder of a tree walk. The state change function gives the state of
 * each subfolder (null: the subfolder is not expected and is skipped).
 */
public abstract class FolderState {

    @Getter
    @Setter
    private Function<Path, FolderState> stateChangeFunction = dir -> null;

    protected abstract FileVisitResult preVisit(Path dir);

    protected abstract FileVisitResult visitFile(Path file);

    protected abstract FileVisitResult postVisit(Path dir);

    /**
     * Maps a folder whose last name is name1 to state1 and name2 to state2; any other folder to
     * null.
     */
    public static Function<Path, FolderState> createAccept2NamesMapper(String name1, FolderState state1, String name2, FolderState state2) {
        return dir -> {
            Path last = dir.getFileName();
            String name = last == null ? null : last.toString();
            if (name1.equals(name)) {
                return state1;
            }
            if (name2.equals(name)) {
                return state2;
            }
            return null;
        };
    }
}
