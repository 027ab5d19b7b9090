/*
 * Reads a comma-separated list of environment codes at startup and builds one connection
 * configuration per code. The url, username and password for each code come from the
 * PropertyProvider. Configurations are kept in an insertion-ordered map keyed by the lower-cased
 * code. Lookups lower-case the requested code too, so "PROD" and "prod" find the same entry. The
 * map is filled only in createConfigurations, which the container runs once after construction,
 * and is only read afterwards.
 */
package io.oblevik.core.environment;

import io.oblevik.common.utils.PropertyProvider;

import jakarta.annotation.PostConstruct;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds one connection config per code listed in oblevik.studio.external-environments.codes, at
 * startup.
 */
@Component
@Slf4j
public class ExternalEnvironmentConfigurationProvider {

    /**
     * Keeps the codes in the order they are listed, which is also the order getAllConfigurations
     * returns them in.
     */
    private final Map<String, ExternalEnvironmentConfiguration> configurationPerCode = new LinkedHashMap<>();
    private final PropertyProvider propertyProvider;
    private final String environmentsProperty;

    public ExternalEnvironmentConfigurationProvider(PropertyProvider propertyProvider,
                                                    @Value("${oblevik.studio.external-environments.codes}") String environmentsProperty) {
        this.propertyProvider = propertyProvider;
        this.environmentsProperty = environmentsProperty;
    }

    @PostConstruct
    public void createConfigurations() throws MalformedURLException {
        // Covers both an unset (null) property and an empty one.
        if (StringUtils.isEmpty(environmentsProperty)) {
            log.info("no external environment property set");
            return;
        }
        for (String envCode : EnvironmentUtil.resolveCodes(environmentsProperty)) {
            log.debug("creating external environment with code: {} configuration", envCode);
            // For code "prod" this reads oblevik.studio.external-environments.prod.url; the code
            // keeps its case in property names.
            String url = getProp("oblevik.studio.external-environments.%s.url", envCode);
            String username = getProp("oblevik.studio.external-environments.%s.username", envCode);
            String password = getProp("oblevik.studio.external-environments.%s.password", envCode);
            // The password is not checked, so a code with a url and username but no password is
            // still registered.
            if (StringUtils.isBlank(url) || StringUtils.isBlank(username)) {
                log.warn("external environment for code: {} has incomplete configuration, skipping", envCode);
                continue;
            }
            ExternalEnvironmentConfiguration configuration = createConfiguration(envCode, url, username, password);
            // Keys are lower-cased, so two listed codes differing only in case collide. The later
            // one replaces the configuration but keeps the first one's position in the map.
            configurationPerCode.put(StringUtils.lowerCase(envCode), configuration);
        }
    }

    private ExternalEnvironmentConfiguration createConfiguration(String environmentCode, String url, String username, String password) throws MalformedURLException {
        // A url without a valid protocol makes new URL throw MalformedURLException. That exception
        // escapes the @PostConstruct method and fails bean creation at startup.
        return new ExternalEnvironmentConfiguration(environmentCode, new URL(url), username, password);
    }

    private String getProp(String pattern, String environmentCode) {
        String propName = String.format(pattern, environmentCode);
        return propertyProvider.getProperty(propName);
    }

    public Optional<ExternalEnvironmentConfiguration> getConfiguration(String environmentCode) {
        log.debug("getting external environment config for code: {}", environmentCode);
        // lowerCase returns null for a null code, and that lookup finds no entry, so the result is
        // an empty Optional.
        return Optional.ofNullable(configurationPerCode.get(StringUtils.lowerCase(environmentCode)));
    }

    public Collection<ExternalEnvironmentConfiguration> getAllConfigurations() {
        // Returns the map's live values view rather than a copy.
        return configurationPerCode.values();
    }
}
