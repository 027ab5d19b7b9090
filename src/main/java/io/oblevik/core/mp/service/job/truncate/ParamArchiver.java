/*
 * Archives parameters by deleting each one from the setup's list through the CRUD service and then
 * removing it from the parameter cache. Failures are caught and logged per parameter, so one
 * failing id does not stop the others. Because the cache removal follows the delete in the same
 * try block, a parameter stays cached when its delete throws.
 */
package io.oblevik.core.mp.service.job.truncate;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.MpCrudService2;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ParamArchiver {

    private final MpCrudService2 crudService;
    private final ParamCacheManager paramCacheManager;

    @Autowired
    public ParamArchiver(final MpCrudService2 crudService, final ParamCacheManager paramCacheManager) {
        this.crudService = crudService;
        this.paramCacheManager = paramCacheManager;
    }

    public void archive(final ParamTruncateJobSetup setup) {
        final List<ParameterDto> toArchive = setup.getToArchive();
        ParamArchiver.log.info("archiving {} params...", toArchive.size());
        int i = 0;
        for (final ParameterDto p : toArchive) {
            // The pre-increment gives a 1-based progress counter, for example "archiving 3/10".
            ParamArchiver.log.debug("archiving {}/{} : {}", ++i, toArchive.size(), p);
            final int pid = p.getId();
            try {
                crudService.deleteParameter(pid);
                paramCacheManager.remove(pid);
            }
            catch (final RuntimeException e) {
                ParamArchiver.log.error("failed to archive parameter", e);
            }
        }
        ParamArchiver.log.info("archiving done.");
    }

}
