/*
 * Returns region versions ordered by numeric version number when every number parses as an int,
 * and ordered by id otherwise.
 */
package io.oblevik.core.mp.helper;

import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import java.util.Comparator;
import java.util.List;

public class RegionVersionHelper {

    public static List<RegionVersionDto> sortVersionsByNumber(List<RegionVersionDto> versions) {
        // В случае, если все версии - это обычные числа, то сортировку желательно проводить числовую.
        Comparator<RegionVersionDto> regionVersionComparator;
        // Example: numbers 10, 9, 2 sort as 2, 9, 10, while adding 1a switches the whole list to
        // id order. An empty list counts as all-integer.
        if (allVersionsAreIntegers(versions)) {
            regionVersionComparator = byNumberComparator();
        } else {
            regionVersionComparator = byIdComparator();
        }
        // Stream.toList gives an unmodifiable list, and the input list is not reordered.
        return versions.stream()
                .sorted(regionVersionComparator)
                .toList();
    }

    private static boolean allVersionsAreIntegers(List<RegionVersionDto> versions) {
        return versions.stream().allMatch(RegionVersionHelper::hasIntegerNumber);
    }

    private static boolean hasIntegerNumber(RegionVersionDto rv) {
        try {
            Integer.parseInt(rv.getNumber());
            return true;
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    private static Comparator<RegionVersionDto> byNumberComparator() {
        return Comparator.comparingInt(RegionVersionDto::getNumberAsInt);
    }

    private static Comparator<RegionVersionDto> byIdComparator() {
        return Comparator.comparingInt(RegionVersionDto::getId);
    }
}
