package io.oblevik.runtime.invoker.context;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Contexts for function execution: ES6 language level, interpreted mode (no class generation, no method size
 * limit), and Java strings/numbers returned to scripts as JavaScript primitives.
 */
public class RhinoContextFactory extends ContextFactory {

    private static final int INTERPRETED = -1;

    @Override
    protected boolean hasFeature(Context cx, int featureIndex) {
        if (featureIndex == Context.FEATURE_LOCATION_INFORMATION_IN_ERROR) {
            return true;
        }
        return super.hasFeature(cx, featureIndex);
    }

    @Override
    protected void onContextCreated(Context cx) {
        super.onContextCreated(cx);
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(INTERPRETED);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
    }
}
