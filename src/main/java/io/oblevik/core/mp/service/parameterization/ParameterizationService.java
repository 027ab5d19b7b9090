package io.oblevik.core.mp.service.parameterization;

import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.manager.group.GroupElement;

import java.util.stream.Stream;

/**
 * Each returned Stream can be traversed only once. Call the method again to get a fresh one.
 */
public interface ParameterizationService<T extends Parameterisable & GroupElement> {

    /**
     * Stream of parameters heads
     *
     * @param includeSession if true stream will include parameters from session, otherwise it will only have parameters from cache
     * @return stream of parameters heads with option to include session
     */
    Stream<T> getAllHeads(boolean includeSession);

    /**
     * Stream of parameters heads and/or session parameters based on parameters.
     *
     * @param includeHeads   if true stream will include parameters heads, otherwise it will not
     * @param includeSession if true stream will include parameters from session, otherwise it will not
     * @return stream of parameters heads and session parameters
     */
    Stream<T> getAll(boolean includeHeads, boolean includeSession);
}
