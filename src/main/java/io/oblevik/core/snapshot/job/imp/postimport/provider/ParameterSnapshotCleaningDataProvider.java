/*
 * Supplies parameters to the shared removal search. It names the PARAM snapshot element, streams
 * all parameter heads without a type filter, and builds identifiers from imported parameter
 * results. It is registered under the parameterDataProvider qualifier, which
 * SnapshotCleaningDataProviderImpl injects by name.
 */
package io.oblevik.core.snapshot.job.imp.postimport.provider;

import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.result.ParameterJobResult;

import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
@Qualifier("parameterDataProvider")
public class ParameterSnapshotCleaningDataProvider
        extends AbstractSnapshotCleaningDataProvider<ParameterImportResult, ParameterJobResult> {

    private final ParameterizationService<ParameterDto> parameterService;

    @Override
    protected SnapshotElement getSnapshotElement() {
        return SnapshotElement.PARAM;
    }

    @Override
    protected Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem() {
        // Unlike the function providers there is no type filter here, so every head the service
        // returns is a removal candidate.
        return () -> parameterService.getAllHeads(true);
    }

    @Override
    protected ElementIdentifier buildElementIdFrom(final ParameterImportResult result) {
        final ElementIdentifier elementIdentifier;
        // A null or empty profile code gives a code-only identifier. Otherwise the profile, region
        // and version are part of the identifier as well.
        if (StringUtils.isEmpty(result.getProfileCode())) {
            elementIdentifier = new ElementIdentifier(result.getParameterCode());
        } else {
            elementIdentifier = new ElementIdentifier(result.getParameterCode(), result.getProfileCode(), result.getRegionCode(), result.getVersion());
        }
        log.trace("created parameter identifier:{}", elementIdentifier);
        return elementIdentifier;
    }

}
