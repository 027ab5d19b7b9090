package io.oblevik.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * SHA-1 digests as 40 lower-case hex characters (the length of the stored sha1 codes).
 */
public final class Sha1Encryption {

    /**
     * Put between the parts of a multi-part digest, so ("ab", "c") and ("a", "bc") differ.
     */
    private static final byte SEPARATOR = 0;

    private Sha1Encryption() {
        throw new UnsupportedOperationException("util class");
    }

    public static String encode(String value) {
        MessageDigest digest = newDigest();
        if (value != null) {
            digest.update(value.getBytes(StandardCharsets.UTF_8));
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Digest of the parts in the given order; a null part counts as an empty one.
     */
    public static String encrypt(String... data) {
        MessageDigest digest = newDigest();
        for (String part : data) {
            if (part != null) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            digest.update(SEPARATOR);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Digest of the values in list order; callers sort them first when order must not matter.
     */
    public static String hash(List<String> values) {
        return encrypt(values.toArray(new String[0]));
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }
}
