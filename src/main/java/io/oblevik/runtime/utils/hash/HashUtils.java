/*
 * Hashes text with a digest chosen from DigestAlgorithm, looking up a new MessageDigest by its JCA
 * name on each call and returning the bytes as lower-case hex.
 */
package io.oblevik.runtime.utils.hash;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class HashUtils {

    private HashUtils() {
    }

    /**
     * Digest of the UTF-8 bytes of the text, as lower-case hex; null text gives null.
     */
    public static String hashText(DigestAlgorithm algorithm, String text) {
        // Null text passes through as null instead of being hashed.
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.getJcaName());
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // A missing JCA algorithm surfaces as the runtime's unchecked exception, keeping the
            // original cause.
            throw new OblevikRuntimeException("digest algorithm not available: " + algorithm, e);
        }
    }
}
