package io.oblevik.core.license.infrastructure.persistence;

import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAPersistenceConfiguration;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Import;

/**
 * Configuration of persisting signedLicense in database
 */
@Import(LicenseJPAPersistenceConfiguration.class)
@AllArgsConstructor
public class LicensePersistenceConfiguration {
}
