/*
 * Shared base for the parameter tests. definition builds a one-input, one-output parameter
 * template, create stores it through ParameterManager and then adds rows through the CRUD service,
 * and publish publishes the current work session and runs the parameter watcher. Both create and
 * publish work on the signed-in caller's session, so subclasses sign in before using them. rows
 * reads stored entries straight from the repository and turns them into sorted strings, letting
 * tests compare contents without depending on storage order.
 */
package io.oblevik.jobs.parameter;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.mp.watcher.ParamWatcher;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** Helpers shared by the parameter job tests: definitions, rows and publishing the session. */
abstract class ParamJobTestBase extends JobTestSupport {

    @Autowired
    protected ParameterManager parameterManager;
    @Autowired
    protected MpCrudService2 crudService;
    @Autowired
    protected ParamCacheManager paramCacheManager;
    @Autowired
    protected WorkSessionService workSessionService;
    @Autowired
    protected MppFacade mppFacade;
    @Autowired
    protected ParameterEntryRepository entryRepository;
    @Autowired
    protected ParamWatcher paramWatcher;

    /**
     * Input level 0 is a string column "in1" bound to the property "product", and output level 0
     * is a number column "out1"; each tag name becomes one category, and no names means no
     * categories.
     */
    static ParameterDto definition(String code, String... tags) {
        ParameterDto p = new ParameterDto();
        p.setCode(code);
        p.setLabel(code);
        p.addInputLevel(new InputLevelDto.Builder(0, "in1", "in1", "string", null).withProperty("product").build());
        p.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "number", null).build());
        for (String tag : tags) {
            TagDto t = new TagDto();
            t.setName(tag);
            p.addCategory(t);
        }
        return p;
    }

    /** Creates the parameter with the given rows in the caller's session. */
    ParameterDto create(String code, String profile, String[]... rows) {
        // No tags are passed here. Rows are added only when some are given, and the result comes
        // from the cache, so it reflects the rows just added.
        ParameterDto p = parameterManager.createParameter(definition(code), profile);
        if (rows.length > 0) {
            crudService.addRows(p.getId(), List.of(rows));
        }
        return paramCacheManager.get(p.getId());
    }

    /** Publishes the caller's session, then lets the parameter watcher bring the cache up to date. */
    void publish(String profile) {
        // The session id is taken from the current caller's work session; the third argument is
        // passed as null.
        mppFacade.publishWorkSession(profile, workSessionService.getWorkSessionId(), null);
        // The watcher runs after publishing so the cache reflects the published state before the
        // test continues.
        paramWatcher.watch();
    }

    /**
     * Each entry becomes "level1|level2", with "|level3" appended when level 3 is set; for
     * example, ("A", "1", null) gives "A|1". The list is sorted as strings.
     */
    List<String> rows(int pid) {
        return entryRepository.findByParameterId(pid).stream()
                .map(e -> e.getLevel1() + "|" + e.getLevel2() + (e.getLevel3() == null ? "" : "|" + e.getLevel3()))
                .sorted().toList();
    }

    /**
     * Arrays.copyOf returns a new array of the same length, so the caller's array is never shared
     * with the stored row list.
     */
    static String[] row(String... cells) {
        return Arrays.copyOf(cells, cells.length);
    }
}
