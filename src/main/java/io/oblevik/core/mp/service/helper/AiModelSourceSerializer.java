package io.oblevik.core.mp.service.helper;

import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.utils.Sha1Encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Canonical text of an AI model source's content: file name and a digest of the model bytes.
 * The owning parameter and the upload date are left out, so re-uploading the same file compares
 * equal.
 */
public final class AiModelSourceSerializer {

    private AiModelSourceSerializer() {
    }

    public static String serialize(AiModelSourceDto source) {
        return Sha1Encryption.encrypt(source.fileName(), modelDigest(source.model()));
    }

    private static String modelDigest(byte[] model) {
        if (model == null) {
            return null;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(model));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
