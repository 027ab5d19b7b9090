package io.oblevik.core.snapshot.job.imp.test;

import java.util.Objects;

/**
 * A test case read from a snapshot file: name (null when the file is not "*.json"), file name and
 * content. Equality ignores the file name, so stored cases (which have none) compare with the files.
 */
public record TestCaseModel(String name, String fileName, String content) {

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TestCaseModel other
                && Objects.equals(name, other.name) && Objects.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, content);
    }
}
