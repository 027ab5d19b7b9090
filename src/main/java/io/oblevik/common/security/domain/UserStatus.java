package io.oblevik.common.security.domain;

/**
 * Stored and exported by constant name. Only ACTIVE users may log in and hold rights.
 */
public enum UserStatus {
    ACTIVE,
    INACTIVE,
    BLOCKED
}
