/*
 * Supplies standard functions to the shared removal search. It names the FUNCTION snapshot
 * element, streams function heads whose type is in FunctionType.standardFunctions(), and builds
 * identifiers from imported function results. It is registered under the functionDataProvider
 * qualifier, which SnapshotCleaningDataProviderImpl injects by name.
 */
package io.oblevik.core.snapshot.job.imp.postimport.provider;

import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.result.FunctionJobResult;
import io.oblevik.runtime.function.FunctionType;

import java.util.Set;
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
@Qualifier("functionDataProvider")
public class FunctionSnapshotCleaningDataProvider
        extends AbstractSnapshotCleaningDataProvider<FunctionImportResult, FunctionJobResult> {

    private final ParameterizationService<FunctionDto> functionService;

    @Override
    protected SnapshotElement getSnapshotElement() {
        return SnapshotElement.FUNCTION;
    }

    @Override
    protected Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem() {
        // The type set is read once when the supplier is built and is reused by every stream that
        // supplier creates.
        final Set<String> functionTypes = FunctionType.standardFunctions();
        // Each get() starts a new service query, giving the abstract class a stream it can consume
        // once.
        return () -> functionService.getAllHeads(true)
                .filter(f -> functionTypes.contains(f.getType()));
    }

    @Override
    protected ElementIdentifier buildElementIdFrom(final FunctionImportResult result) {
        final ElementIdentifier functionIdentifier;
        // A null or empty profile code gives a code-only identifier. Otherwise the profile, region
        // and version are included, so one code under two profiles gives two identifiers.
        if (StringUtils.isEmpty(result.getProfileCode())) {
            functionIdentifier = new ElementIdentifier(result.getFunctionCode());
        } else {
            functionIdentifier = new ElementIdentifier(result.getFunctionCode()
                    , result.getProfileCode()
                    , result.getRegionCode()
                    , result.getVersion());
        }
        log.trace("created function identifier:{}", functionIdentifier);
        return functionIdentifier;
    }
}
