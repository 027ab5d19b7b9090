/*
 * Immutable pair of flags telling the import service whether existing regions or existing versions
 * are overwritten.
 */
package io.oblevik.core.imports.region;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
class OverrideActionConfiguration {
    private boolean overrideRegions;
    private boolean overrideVersions;
}
