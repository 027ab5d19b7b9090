/*
 * Holds a parameter's external data source, its auto-refresh flag and period, and three queries
 * kept as plain text.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExternalSourceModel {

    private String externalDataSource;
    private boolean autoRefresh;
    private String autoRefreshPeriod;
    private String externalInMemQuery;
    private String externalNonMemQuery;
    private String externalFingerprintQuery;
}
