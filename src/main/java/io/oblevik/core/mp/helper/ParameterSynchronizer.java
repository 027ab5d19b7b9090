/*
 * Overwrites a current Parameter in place with the state of a next one, so the curr object keeps
 * its identity while taking next's values. sync copies the descriptive, flag, external-source and
 * reload fields one by one. It then rebuilds curr's input levels, output levels and categories
 * from next through curr's own add methods.
 */
package io.oblevik.core.mp.helper;

import io.oblevik.core.domain.mp.InputLevel;
import io.oblevik.core.domain.mp.OutputLevel;
import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.domain.mp.Tag;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ParameterSynchronizer {

    /**
     * Both arguments must be non-null, because the debug prints dereference them before any
     * copying starts.
     */
    public void sync(Parameter curr, Parameter next) {
        log.debug("enter sync");
        print("curr", curr);
        print("next", next);
        curr.setName(next.getName());
        curr.setLabel(next.getLabel());
        curr.setDescription(next.getDescription());
        curr.setSort(next.getSort());

        curr.setNullable(next.isNullable());
        curr.setDictionary(next.isDictionary());
        curr.setCacheable(next.isCacheable());
        curr.setArchive(next.isArchive());
        // Last update time and digest are taken from next as they are, not recomputed here.
        curr.setLastUpdate(next.getLastUpdate());
        curr.setDigest(next.getDigest());
        curr.setSlave(next.isSlave());
        curr.setMasterName(next.getMasterName());
        curr.setDistinct(next.isDistinct());

        curr.setExternalSource(next.isExternalSource());
        curr.setExternalInMemQuery(next.getExternalInMemQuery());
        curr.setExternalNonMemQuery(next.getExternalNonMemQuery());
        curr.setExternalFingerprintQuery(next.getExternalFingerprintQuery());
        curr.setExternalDataSource(next.getExternalDataSource());
        curr.setAutoRefresh(next.isAutoRefresh());
        curr.setAutoRefreshPeriod(next.getAutoRefreshPeriod());

        curr.setAiModelSource(next.isAiModelSource());
        curr.setEagerReload(next.isEagerReload());
        curr.setHotswapReload(next.isHotswapReload());
        curr.setLinkedParamId(next.getLinkedParamId());

        rewriteLevels(curr, next);
        rewriteTags(curr, next);
    }

    private void rewriteLevels(Parameter currentParameter, Parameter nextParameter) {
        // Clearing before adding replaces the level set instead of merging, so levels present only
        // in curr are dropped.
        currentParameter.getInputParameterLevels().clear();
        for (InputLevel level : nextParameter.getInputParameterLevels()) {
            // Each level goes through curr's addInputLevel one at a time, rather than through a
            // bulk list copy.
            currentParameter.addInputLevel(level);
        }
        currentParameter.getOutputParameterLevels().clear();
        for (OutputLevel level : nextParameter.getOutputParameterLevels()) {
            currentParameter.addOutputLevel(level);
        }
    }

    private void rewriteTags(Parameter currentParameter, Parameter nextParameter) {
        currentParameter.getCategories().clear();
        for (Tag cat : nextParameter.getCategories()) {
            currentParameter.addCategory(cat);
        }
    }

    private void print(String message, Parameter p) {
        // Logs, at debug level, the parameter followed by all its levels.
        log.debug("{}: \n{}{}", message, p, p.getAllParameterLevels());
    }
}
