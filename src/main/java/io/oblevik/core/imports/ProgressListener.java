/*
 * Callback for progress through files, given by name alone or with a percentage.
 */
package io.oblevik.core.imports;

public interface ProgressListener {
    void nextFile(String currentFilename);

    void nextFile(String currentFilename, int percentage);
}
