/*
 * Registers the diagnostic beans with Spring: a call-stack summary generator, a call-stack report
 * DAO bound to the data source qualified as "dataSource", a CPU usage statistics calculator, and a
 * CPU usage generator. Spring builds the generator from the two diagnostic repositories and the
 * calculator declared here.
 */
package io.oblevik.core.diagnostic;

import io.oblevik.core.diagnostic.dao.DiagnosticCpuUsageRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticRuntimeMetricRepository;
import io.oblevik.core.diagnostic.domain.CpuUsageStatsCalculator;
import io.oblevik.core.diagnostic.job.DiagnosticCpuUsageGenerator;
import io.oblevik.runtime.dao.util.StdConnectionInterceptor;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReportDao;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummaryGenerator;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DiagnosticConfiguration {

    @Bean
    public DiagnosticCallStackSummaryGenerator diagnosticCallStackSummaryGenerator() {
        return new DiagnosticCallStackSummaryGenerator();
    }

    @Bean
    public DiagnosticCallStackReportDao diagnosticCallStackReportDao(@Qualifier("dataSource") DataSource dataSource) {
        // The StdConnectionInterceptor is created inline for this DAO rather than taken from the
        // context.
        return new DiagnosticCallStackReportDao(dataSource, new StdConnectionInterceptor());
    }

    @Bean
    public CpuUsageStatsCalculator cpuUsageStatsCalculator() {
        return new CpuUsageStatsCalculator();
    }

    /**
     * The bean name comes from the method, so it is registered as "diagnosticCpuUsageRecorder",
     * not after its class; name-based lookups must use this name.
     */
    @Bean
    public DiagnosticCpuUsageGenerator diagnosticCpuUsageRecorder(
        DiagnosticRuntimeMetricRepository metricRepository,
        DiagnosticCpuUsageRepository cpuUsageRepository,
        CpuUsageStatsCalculator cpuUsageStatsCalculator
    ) {
        return new DiagnosticCpuUsageGenerator(metricRepository, cpuUsageRepository, cpuUsageStatsCalculator);
    }
}
