package io.oblevik.common.external;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * The external (non-main) data sources that parameters with an external source read from, configured
 * by properties:
 * <pre>
 * oblevik.studio.external-datasources.codes=CRM,DWH
 * oblevik.studio.external-datasources.CRM.url=jdbc:...        (blank: read through the main data source)
 * oblevik.studio.external-datasources.CRM.username=...
 * oblevik.studio.external-datasources.CRM.password=...
 * oblevik.studio.external-datasources.CRM.driver-class-name=... (optional)
 * oblevik.studio.external-datasources.CRM.maximum-pool-size=5   (optional)
 * oblevik.studio.external-datasources.normalize-matcher-cells=false
 * </pre>
 * Codes are matched ignoring case.
 */
@Slf4j
@Component
public class ExternalDataSourceProvider {

    static final String PREFIX = "oblevik.studio.external-datasources.";

    private final Environment environment;
    private final Map<String, DataSource> dataSources = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<HikariDataSource> ownPools = new ArrayList<>();
    private boolean normalizeMatcherCells;

    public ExternalDataSourceProvider(Environment environment) {
        this.environment = environment;
    }

    /**
     * Builds the configured data sources; a source without its own url uses the main data source.
     * Calling it again closes the earlier pools first.
     */
    public synchronized void configure(DataSource mainDataSource) {
        close();
        normalizeMatcherCells = environment.getProperty(PREFIX + "normalize-matcher-cells", Boolean.class, false);
        for (String code : configuredCodes()) {
            String url = property(code, "url");
            if (StringUtils.isBlank(url)) {
                log.info("external data source {} uses the main data source", code);
                dataSources.put(code, mainDataSource);
            } else {
                dataSources.put(code, createPool(code, url));
            }
        }
        log.info("external data sources: {}, normalize matcher cells: {}", dataSources.keySet(), normalizeMatcherCells);
    }

    private List<String> configuredCodes() {
        String codes = environment.getProperty(PREFIX + "codes", "");
        return Arrays.stream(codes.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).distinct().toList();
    }

    private HikariDataSource createPool(String code, String url) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("external-" + code);
        config.setJdbcUrl(url);
        config.setUsername(property(code, "username"));
        config.setPassword(property(code, "password"));
        String driver = property(code, "driver-class-name");
        if (StringUtils.isNotBlank(driver)) {
            config.setDriverClassName(driver);
        }
        config.setMaximumPoolSize(environment.getProperty(PREFIX + code + ".maximum-pool-size", Integer.class, 5));
        // Connections are opened on first use, so an unreachable source does not stop the start.
        config.setInitializationFailTimeout(-1);
        HikariDataSource pool = new HikariDataSource(config);
        ownPools.add(pool);
        return pool;
    }

    private String property(String code, String name) {
        return environment.getProperty(PREFIX + code + "." + name);
    }

    /**
     * Code to data source, codes compared ignoring case; read-only.
     */
    public synchronized Map<String, DataSource> getDataSources() {
        Map<String, DataSource> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(dataSources);
        return Collections.unmodifiableMap(copy);
    }

    public synchronized boolean hasExternalDataSourceWith(String externalSourceCode) {
        return externalSourceCode != null && dataSources.containsKey(externalSourceCode);
    }

    public boolean isNormalizeMatcherCells() {
        return normalizeMatcherCells;
    }

    /**
     * Closes the pools built here (never the main data source) and forgets every source.
     */
    public synchronized void close() {
        for (HikariDataSource pool : ownPools) {
            try {
                pool.close();
            } catch (RuntimeException e) {
                log.warn("closing external data source {} failed", pool.getPoolName(), e);
            }
        }
        ownPools.clear();
        dataSources.clear();
    }
}
