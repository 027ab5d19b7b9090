package io.oblevik.runtime.utils.hash;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Message digests available to HashUtils, with their JCA names.
 */
@Getter
@RequiredArgsConstructor
public enum DigestAlgorithm {

    MD5("MD5");

    private final String jcaName;
}
