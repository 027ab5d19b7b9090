/*
 * Two license kinds; LicenseDetails with no stored type counts as PRODUCTION.
 */
package io.oblevik.core.license.domain.model;

public enum LicenseType {
    DEVELOPER,
    PRODUCTION
}
