package io.oblevik.core.license.infrastructure.keys;

/**
 * Where the public key that licence signatures are checked with is found: a class path resource
 * or a file path.
 */
public interface PublicKeyDefinition {

    String getPublicKeyPath();
}
