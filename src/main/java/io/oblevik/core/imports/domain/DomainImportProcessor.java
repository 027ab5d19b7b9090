/*
 * Runs a domain import through the first injected DomainImportStrategy whose applies returns true,
 * so the list order decides which strategy wins when several apply. If none applies,
 * DomainImportStrategyNotFoundException is thrown before anything is imported.
 */
package io.oblevik.core.imports.domain;

import io.oblevik.core.imports.domain.xml.DomainImportStatus;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DomainImportProcessor {

    private final List<DomainImportStrategy> domainImportStrategies;

    public DomainImportStatus process(@NonNull DomainImportContext domainImportContext) {
        return domainImportStrategies.stream()
                .filter(domainImportStrategy -> domainImportStrategy.applies(domainImportContext))
                .findFirst()
                .orElseThrow(() -> new DomainImportStrategyNotFoundException(domainImportContext))
                .importDomain(domainImportContext);
    }

}
