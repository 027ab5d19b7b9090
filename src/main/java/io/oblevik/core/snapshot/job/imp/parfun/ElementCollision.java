/*
 * Describes an element code that collides during import, either because it sits in several
 * locations or because it duplicates another code by case. It builds the message key and the
 * comma-joined texts used to report the collision.
 */
package io.oblevik.core.snapshot.job.imp.parfun;

import java.util.List;

public record ElementCollision(String code, CollisionType type, List<String> details, List<String> paths) {

    public enum CollisionType { MULTIPLE_LOCATIONS, CASE_DUPLICATE }

    public String messageKey(String elementKind) {
        String error = type == CollisionType.CASE_DUPLICATE ? "caseDuplicateCode" : "elementInMultipleLocations";
        // For example, kind "function" with CASE_DUPLICATE gives
        // parametrization.function.import.error.caseDuplicateCode.
        return "parametrization." + elementKind + ".import.error." + error;
    }

    public String joinedDetails() {
        return String.join(", ", details);
    }

    public String joinedPaths() {
        return String.join(", ", paths);
    }
}
