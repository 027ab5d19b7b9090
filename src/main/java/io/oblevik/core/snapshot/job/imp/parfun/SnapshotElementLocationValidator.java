/*
 * Groups the elements found in the scan pass by code, collecting sorted sets of location
 * descriptions and file paths for each code. It then reports two kinds of collision: codes present
 * in more than one location and codes that differ only in letter case. Multiple-location
 * collisions come first, each kind in code order, and one code may appear in both.
 */
package io.oblevik.core.snapshot.job.imp.parfun;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Validates collected snapshot element locations and reports collisions.
 */
public class SnapshotElementLocationValidator {

    /**
     * Location text for elements with neither profile nor region.
     */
    private static final String GLOBAL_LOCATION = "global";

    /**
     * Version is not part of a location, so one code in two versions of the same region counts as
     * a single location and is no collision.
     */
    public List<ElementCollision> validate(List<ElementData> elements) {
        Map<String, Set<String>> locationsByCode = new TreeMap<>();
        Map<String, Set<String>> pathsByCode = new TreeMap<>();
        for (var element : elements) {
            locationsByCode.computeIfAbsent(element.getCode(), code -> new TreeSet<>()).add(describeLocation(element));
            pathsByCode.computeIfAbsent(element.getCode(), code -> new TreeSet<>()).addAll(describePaths(element));
        }

        List<ElementCollision> collisions = new ArrayList<>();
        collisions.addAll(findMultipleLocationCollisions(locationsByCode, pathsByCode));
        collisions.addAll(findCaseDuplicateCollisions(locationsByCode, pathsByCode));
        return collisions;
    }

    /**
     * One collision per code with two or more locations, for example a code under global and under
     * profile: blue, listing both locations and every file path of that code.
     */
    private List<ElementCollision> findMultipleLocationCollisions(Map<String, Set<String>> locationsByCode,
                                                                  Map<String, Set<String>> pathsByCode) {
        List<ElementCollision> collisions = new ArrayList<>();
        locationsByCode.forEach((code, locations) -> {
            if (locations.size() > 1) {
                collisions.add(new ElementCollision(
                    code,
                    ElementCollision.CollisionType.MULTIPLE_LOCATIONS,
                    new ArrayList<>(locations),
                    new ArrayList<>(pathsByCode.get(code))
                ));
            }
        });
        return collisions;
    }

    /**
     * Produces one of three forms: global, profile: p, or profile: p, region: r.
     */
    private String describeLocation(ElementData element) {
        if (element.getProfile() == null && element.getRegion() == null) {
            return GLOBAL_LOCATION;
        }
        if (element.getRegion() == null) {
            return "profile: " + element.getProfile();
        }
        return "profile: " + element.getProfile() + ", region: " + element.getRegion();
    }

    private List<String> describePaths(ElementData element) {
        return element.getFilesByExtension().values().stream()
            .map(Path::toString)
            .collect(Collectors.toList());
    }

    /**
     * Codes are grouped by their lower-case form in the root locale, and every member of a group
     * larger than one gets its own collision. Example: a.X and a.x each get a CASE_DUPLICATE
     * naming the other with its locations, and both carry the group's combined sorted paths.
     */
    private List<ElementCollision> findCaseDuplicateCollisions(Map<String, Set<String>> locationsByCode,
                                                               Map<String, Set<String>> pathsByCode) {
        Map<String, Set<String>> codesByLowerCase = new TreeMap<>();
        for (String code : locationsByCode.keySet()) {
            codesByLowerCase.computeIfAbsent(code.toLowerCase(Locale.ROOT), key -> new TreeSet<>()).add(code);
        }

        List<ElementCollision> collisions = new ArrayList<>();
        codesByLowerCase.values().stream()
            .filter(group -> group.size() > 1)
            .forEach(group -> group.forEach(code ->
                collisions.add(new ElementCollision(
                    code,
                    ElementCollision.CollisionType.CASE_DUPLICATE,
                    describeOtherCodes(group, code, locationsByCode),
                    groupPaths(group, pathsByCode)
                ))
            ));
        return collisions;
    }

    /**
     * Each other code in the group is described as code (location, location), e.g. a.X (global,
     * profile: blue).
     */
    private List<String> describeOtherCodes(Set<String> group, String code, Map<String, Set<String>> locationsByCode) {
        return group.stream()
            .filter(other -> !other.equals(code))
            .map(other -> other + " (" + String.join(", ", locationsByCode.get(other)) + ")")
            .collect(Collectors.toList());
    }

    /**
     * File paths of every code in the group merged into one sorted list.
     */
    private List<String> groupPaths(Set<String> group, Map<String, Set<String>> pathsByCode) {
        return group.stream()
            .flatMap(code -> pathsByCode.get(code).stream())
            .sorted()
            .collect(Collectors.toList());
    }
}
