package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.engine.core.prepared.FunctionCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Exposes the engine's runtime caches, so that callers can drive invalidation.
 */
@Getter
@RequiredArgsConstructor
public class ParamEngineRuntimeConfig {

    private final PreparedParamCache paramCache;
    private final FunctionCache functionCache;
}
