package io.oblevik.core.license.infrastructure.keys;

import java.security.PublicKey;

import lombok.AllArgsConstructor;

/**
 * Public key provider.
 */
@AllArgsConstructor
public class PublicKeyProvider {

    /**
     * Implementation for public key provider.
     */
    private final KeyProvider keyProvider;

    /**
     * Definition of public key provider.
     */
    private final PublicKeyDefinition publicKeyDefinition;

    public PublicKey get(){
        return keyProvider.getPublicKey(publicKeyDefinition.getPublicKeyPath());
    }
}
