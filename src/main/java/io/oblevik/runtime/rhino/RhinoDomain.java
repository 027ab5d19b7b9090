package io.oblevik.runtime.rhino;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.model.DomainObject;

/**
 * Script variable {@code domain}: objects of the domain tree of a profile, by path.
 */
public class RhinoDomain {

    private final OblevikEngine engine;

    public RhinoDomain(OblevikEngine engine) {
        this.engine = engine;
    }

    public DomainObject get(String profile, String path) {
        return engine.getDomain(profile, path);
    }

    public boolean exists(String profile, String path) {
        return engine.getDomain(profile, path) != null;
    }
}
