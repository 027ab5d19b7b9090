package io.oblevik.core.mp.api.dto;

import lombok.Value;

/**
 * Extract of one parameter for comparison between environments: its code, the SHA-1 of its
 * header and matrix, and where it lives (region may be null).
 */
@Value
public class ExtractedData {
    String code;
    String sha1;
    String regionCode;
    String profileCode;
}
