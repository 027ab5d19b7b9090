/*
 * Collects the outcome of a search for elements to remove after a snapshot import. For each
 * snapshot element type it holds the elements found for removal. It also holds the elements that
 * cannot be removed and the elements without rights, each with a message. Package-private methods
 * fill it in, the Lombok getters expose the maps, and wasSomethingDepended reports whether any
 * element was blocked.
 */
package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.snapshot.SnapshotElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Getter
@ToString
@EqualsAndHashCode
public final class SnapshotSearchResult {

    /**
     * The linked map keeps element types in first-insertion order, and one key may hold several
     * entries.
     */
    private final MultiValueMap<SnapshotElement, ParametrisedSnapshotElement> elementsToBeRemoved =
            new LinkedMultiValueMap<>();
    private final Map<Parameterisable, String> elementsThatCantBeRemovedWithMessages = new HashMap<>();
    private final Map<Parameterisable, String> elementsWithoutRightsWithMessages = new HashMap<>();

    SnapshotSearchResult() {}

    /**
     * Returns an empty immutable list for a type with no entries, so callers need no null check.
     */
    List<ParametrisedSnapshotElement> getElementsToBeRemovedFor(final SnapshotElement element) {
        return elementsToBeRemoved.getOrDefault(element, Collections.emptyList());
    }

    void addElementToBeRemovedFor(final SnapshotElement element, final ParametrisedSnapshotElement parametrisedSnapshotElement) {
        this.elementsToBeRemoved.add(element, parametrisedSnapshotElement);
    }


    /**
     * putIfAbsent keeps the first message recorded for an identifier, and later messages for the
     * same identifier are dropped.
     */
    void addDependedElementsMessages(final Parameterisable elementIdentifier, final String message) {
        this.elementsThatCantBeRemovedWithMessages.putIfAbsent(elementIdentifier, message);
    }

    /**
     * As with dependent elements, only the first message per element is kept.
     */
    void addElementWithoutRights(final Parameterisable element, final String message) {
        this.elementsWithoutRightsWithMessages.putIfAbsent(element, message);
    }

    boolean wasSomethingDepended() {
        return !this.elementsThatCantBeRemovedWithMessages.isEmpty();
    }

    @Getter
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static class ParametrisedSnapshotElement {

        private final Parameterisable element;
        private final String message;

        /**
         * The message stays null for entries created this way, so readers of getMessage must allow
         * null.
         */
        public static ParametrisedSnapshotElement of(final Parameterisable element) {
            return new ParametrisedSnapshotElement(element, null);
        }

        public static ParametrisedSnapshotElement withMessage(final Parameterisable element, final String message) {
            return new ParametrisedSnapshotElement(element, message);
        }

    }
}
