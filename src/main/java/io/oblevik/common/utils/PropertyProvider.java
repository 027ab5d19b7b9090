package io.oblevik.common.utils;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Looks up environment properties whose names are built at run time.
 */
@Component
@RequiredArgsConstructor
public class PropertyProvider {

    private final Environment environment;

    /**
     * The resolved value, or null when the property is not set.
     */
    public String getProperty(String name) {
        return environment.getProperty(name);
    }
}
