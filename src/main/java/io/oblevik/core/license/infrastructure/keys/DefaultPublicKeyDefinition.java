package io.oblevik.core.license.infrastructure.keys;

import io.oblevik.core.license.apps.DefaultKey;

import lombok.AllArgsConstructor;

/**
 * Public key definition, that use default predefined value.
 */
@AllArgsConstructor
public class DefaultPublicKeyDefinition implements PublicKeyDefinition {

    @Override
    public String getPublicKeyPath() {
        return DefaultKey.PUBLIC.getResourcePath();
    }
}
