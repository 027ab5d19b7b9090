package io.oblevik.core.imports;

/**
 * Listener for imports nobody watches: every notification is dropped.
 */
public class FakeProgressListener implements ProgressListener {

    @Override
    public void nextFile(String currentFilename) {
        // nobody to notify
    }

    @Override
    public void nextFile(String currentFilename, int percentage) {
        // nobody to notify
    }
}
