/*
 * Immutable snapshot of one region version together with counts of its domain elements,
 * parameters, functions and flows; the removal handlers read the version and region ids from it.
 * Lombok @Value generates the getters, equals and hashCode, and the extra getters expose the ids,
 * number and code of the wrapped entities.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;

import lombok.Value;

@Value
public class RegionVersionStatistics {
    private final Region region;
    private final RegionVersion version;
    private final long domainElements;
    private final long parameters;
    private final long functions;
    private final long flows;

    public int getVersionId() {
        return version.getId();
    }

    public String getVersionNumber() {
        return version.getNumber();
    }

    public String getRegionCode() {
        return region.getCode();
    }

    public int getRegionId() {
        return region.getId();
    }

    boolean hasElements() {
        return getTotal() > 0;
    }

    boolean hasDomainElements() {
        return domainElements > 0;
    }

    boolean hasParameters() {
        return parameters > 0;
    }

    boolean hasFunctions() {
        return functions > 0;
    }

    boolean hasFlows() {
        return flows > 0;
    }

    public long getTotal() {
        return domainElements + parameters + functions;
    }
}
