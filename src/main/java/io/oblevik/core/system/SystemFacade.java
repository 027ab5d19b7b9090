/*
 * Builds job configuration objects from two system parameters held as matrices and read through
 * ParamService. getJobsConfiguration first asks ParameterManager whether the schedule parameter
 * exists, then reads it for one server and collects each row's parsed windows under its job name.
 * getParamTruncateConfiguration reads the truncate parameter directly and turns every row into one
 * rule. Errors from the schedule lookup are logged and swallowed, while errors from the truncate
 * lookup reach the caller.
 */
package io.oblevik.core.system;

import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.job.JobWindow;
import io.oblevik.core.mp.service.job.config.JobsConfiguration;
import io.oblevik.core.mp.service.job.config.ParamTruncateRule;
import io.oblevik.core.mp.service.job.config.ParamTruncateRules;
import io.oblevik.core.mp.smartparam.proxy.ParamService;
import io.oblevik.core.system.conf.Period;
import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.UnknownParameterException;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SystemFacade {
    private static final String SYSTEM_JOB_SCHEDULE = "system.job.schedule";
    private static final String SYSTEM_JOB_TRUNCATE = "system.job.param.truncate";

    /**
     * Shared fallback returned when the schedule lookup fails.
     */
    private static final ParamValue EMPTY_SCHEDULE = new EmptyParamValue();

    private ParamService paramService;
    private ParameterManager parameterManager;

    @Autowired
    public SystemFacade(ParamService paramService, ParameterManager parameterManager) {
        this.paramService = paramService;
        this.parameterManager = parameterManager;
    }

    public JobsConfiguration getJobsConfiguration(String serverId) {
        JobsConfiguration conf = new JobsConfiguration();
        // When the parameter is not defined at all, the configuration is returned with no windows
        // added.
        if (paramExists(SYSTEM_JOB_SCHEDULE)) {
            ParamValue matrix = getParamSystemJobSchedule(serverId);

            for (MultiValue row : matrix) {
                String jobName = row.getString("job.name");
                String window = row.getString("job.window");
                conf.get(jobName).addAll(JobWindow.parse(window));
            }
        }
        return conf;
    }

    private ParamValue getParamSystemJobSchedule(String serverId) {
        try {
            // The schedule is evaluated for this server by putting its id into the context under
            // "system.server.id".
            OblevikContext ctx = new OblevikContext().set("system.server.id", serverId);
            return paramService.get(SYSTEM_JOB_SCHEDULE, ctx);
        } catch (OblevikRuntimeException | UnknownParameterException e) {
            // The error is logged with an empty message and the fallback is returned, so the loop
            // in getJobsConfiguration iterates EMPTY_SCHEDULE instead of the call throwing.
            log.error("", e);
            return EMPTY_SCHEDULE;
        }
    }

    private boolean paramExists(String code) {
        return parameterManager.getCurrentParameter(code) != null;
    }

    public ParamTruncateRules getParamTruncateConfiguration() {
        ParamTruncateRules rules = new ParamTruncateRules();

        // There is no existence check or catch here, so an UnknownParameterException or runtime
        // error from the lookup propagates to the caller.
        ParamValue pv = paramService.get(SYSTEM_JOB_TRUNCATE, new OblevikContext());
        for (MultiValue row : pv) {
            int priority = row.getInteger("priority");
            String pattern = row.getString("param_code");
            int minTail = row.getInteger("min_tail");
            int maxTail = row.getInteger("max_tail");
            String interval = row.getString("max_interval");
            boolean archive = row.getHolder("archive").booleanValue();

            ParamTruncateRule rule = new ParamTruncateRule.Builder(priority, pattern)
                    .withMinTail(minTail)
                    .withMaxTail(maxTail)
                    .withMaxInterval(new Period(interval))
                    .withArchive(archive)
                    .build();
            rules.addRule(rule);
        }

        return rules;
    }

}
