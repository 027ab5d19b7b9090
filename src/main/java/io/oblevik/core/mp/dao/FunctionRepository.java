/*
 * Persistence contract for Function entities. It covers lookup by id or by case-insensitive code
 * within a region version, counts of active functions by code, and last-update tracking.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.Function;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.Trackable;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface FunctionRepository {
    Function findOne(int id);

    Date getMaxLastUpdate();

    List<Trackable> getAllLastUpdates();

    void persist(Function function);

    long getCount();

    long countActiveByCode(String functionCode);
    /**
     * Same count by code, but it also takes the given session id into account.
     */
    long countActiveByCodeIncludingSession(String functionCode, int sessionId);

    void setLastUpdateInFunctionWithGivenId(Set<Integer> functionIds);

    Optional<Function> findNameCaseInsensitive(String code, RegionVersion regionVersion);
}
