package io.oblevik.core.utils.files;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a tree keeping a stack of folder states. The start folder gets the starting state; every
 * subfolder gets the state its parent's state change function returns for it, and its
 * directory and file events go to that state. A subfolder without a state is reported to
 * {@link #onUnknownSubFolderState} and skipped with its subtree.
 */
public abstract class AbstractStatefulFileVisitor implements FileVisitor<Path> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final FolderState startingFolderState;
    private final Deque<FolderState> states = new ArrayDeque<>();

    protected AbstractStatefulFileVisitor(FolderState startingFolderState) {
        this.startingFolderState = startingFolderState;
    }

    protected abstract void onUnknownSubFolderState(Path dir, FolderState parentState);

    protected abstract FileVisitResult onVisitDirectoryFailure(Path dir, IOException exc) throws IOException;

    protected abstract FileVisitResult onVisitFileFailure(Path file, IOException exc) throws IOException;

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        FolderState state;
        if (states.isEmpty()) {
            state = startingFolderState;
        } else {
            FolderState parentState = states.peek();
            state = parentState.getStateChangeFunction().apply(dir);
            if (state == null) {
                onUnknownSubFolderState(dir, parentState);
                return FileVisitResult.SKIP_SUBTREE;
            }
        }
        states.push(state);
        FileVisitResult result = state.preVisit(dir);
        if (result != FileVisitResult.CONTINUE) {
            // the walker sends no postVisitDirectory for a folder it does not enter
            states.pop();
        }
        return result;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        // a walk started on a plain file has no folder on the stack yet
        FolderState state = states.isEmpty() ? startingFolderState : states.peek();
        return state.visitFile(file);
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        return onVisitFileFailure(file, exc);
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        FolderState state = states.pop();
        if (exc != null) {
            return onVisitDirectoryFailure(dir, exc);
        }
        return state.postVisit(dir);
    }
}
