/*
 * Supplies flow-type functions to the shared removal search. It names the FLOW snapshot element,
 * streams function heads limited to the flow type, and builds identifiers from imported function
 * results. It is registered under the flowDataProvider qualifier, which
 * SnapshotCleaningDataProviderImpl injects by name.
 */
package io.oblevik.core.snapshot.job.imp.postimport.provider;

import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.result.FunctionJobResult;
import io.oblevik.runtime.function.FunctionType;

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
@Qualifier("flowDataProvider")
public class FlowSnapshotCleaningDataProvider
        extends AbstractSnapshotCleaningDataProvider<FunctionImportResult, FunctionJobResult> {

    private final ParameterizationService<FunctionDto> functionService;

    @Override
    protected SnapshotElement getSnapshotElement() {
        return SnapshotElement.FLOW;
    }

    @Override
    protected Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem() {
        // Each get() queries the service anew, so the abstract class gets a stream it can consume
        // once.
        return () -> functionService.getAllHeads(true)
                .filter(f -> FunctionType.FLOW.isEqualTo(f.getType()));
    }

    @Override
    protected ElementIdentifier buildElementIdFrom(final FunctionImportResult result) {
        final ElementIdentifier identifier;
        // A result without a profile code gets a code-only identifier. Otherwise the profile,
        // region and version are included, so the same code in two profiles yields two distinct
        // identifiers.
        if (StringUtils.isEmpty(result.getProfileCode())) {
            identifier = new ElementIdentifier(result.getFunctionCode());
        } else {
            identifier = new ElementIdentifier(result.getFunctionCode()
                    , result.getProfileCode()
                    , result.getRegionCode()
                    , result.getVersion());
        }
        log.trace("created flow identifier:{}", identifier);
        return identifier;
    }

}
