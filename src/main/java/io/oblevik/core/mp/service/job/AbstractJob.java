package io.oblevik.core.mp.service.job;

import io.oblevik.core.SecurityHelper;
import io.oblevik.core.mp.service.job.config.JobSchedule;
import io.oblevik.core.mp.service.job.config.JobsConfiguration;
import io.oblevik.core.system.SystemFacade;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Base of the scheduled background jobs. A subclass's {@code @Scheduled run()} calls onRun, which
 * runs doRun as the scheduler system user (ScheduleJobAuthentication), one run at a time, and only
 * inside the job's time windows.
 * <p>
 * Windows come from the system job schedule (SystemFacade.getJobsConfiguration for this server,
 * rows whose job.name is the job's class name, e.g. ParamTruncateJob, or its bean-style name
 * paramTruncateJob), read again at most once a minute. A job with no row there is not restricted.
 * While doRun loops, isRunning turns false once the job is stopped (stop(), or the context closing)
 * or its window has closed.
 */
public abstract class AbstractJob implements ApplicationListener<ContextClosedEvent> {

    private static final int DEFAULT_PAUSE_SECONDS = 300;
    private static final int DEFAULT_CHECK_EVERY_SECONDS = 5;
    /** The schedule is read again at most this often (frequent jobs tick every few seconds). */
    private static final long SCHEDULE_REFRESH_MILLIS = 60_000L;

    protected final Logger log = LoggerFactory.getLogger(ClassUtils.getUserClass(getClass()));

    private final AtomicBoolean executing = new AtomicBoolean();
    private volatile boolean stopped;
    private volatile JobSchedule schedule;
    private volatile long scheduleLoadedAt;
    private volatile boolean scheduleLoaded;
    private volatile Thread pausingThread;

    private ObjectProvider<SystemFacade> systemFacade;
    private String serverId;

    protected AbstractJob() {
    }

    @Autowired
    void setJobEnvironment(ObjectProvider<SystemFacade> systemFacade,
            @Value("${oblevik.studio.instance-name:}") String serverId) {
        this.systemFacade = systemFacade;
        this.serverId = serverId;
    }

    protected abstract void doRun();

    /**
     * Runs doRun once as a scheduled job; skipped when the job is stopped, already executing, or
     * outside its windows.
     */
    protected void onRun() {
        if (stopped) {
            return;
        }
        if (!executing.compareAndSet(false, true)) {
            log.debug("{} is still executing, run skipped", getJobName());
            return;
        }
        try {
            SecurityHelper.setSchedulerContext();
            if (!loadSchedule()) {
                return;
            }
            if (!isInWindow()) {
                log.debug("{} is outside its time windows, run skipped", getJobName());
                return;
            }
            doRun();
        } catch (RuntimeException e) {
            log.error("job " + getJobName() + " failed", e);
        } finally {
            SecurityHelper.resetSecurityContext();
            executing.set(false);
        }
    }

    /**
     * True while the job is neither stopped nor outside its time windows (nor its thread
     * interrupted).
     */
    protected boolean isRunning() {
        return !stopped && !Thread.currentThread().isInterrupted() && isInWindow();
    }

    /** Stops the job for good: loops end, pauses are cut short, later scheduled runs do nothing. */
    public void stop() {
        boolean wasStopped = stopped;
        stopped = true;
        Thread t = pausingThread;
        if (t != null) {
            t.interrupt();
        }
        if (!wasStopped) {
            log.info("{} stopped", getJobName());
        }
    }

    /**
     * Every job stops when the application context closes, so no job loop holds up the shutdown
     * of the scheduler.
     */
    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        stop();
    }

    /** Waits between cycles (5 minutes), ending early once the job stops running. */
    protected void pause() {
        pause(DEFAULT_PAUSE_SECONDS, DEFAULT_CHECK_EVERY_SECONDS);
    }

    /**
     * Waits up to the given seconds, checking every checkEverySeconds whether the job still runs.
     */
    protected void pause(int seconds, int checkEverySeconds) {
        int step = Math.max(1, checkEverySeconds);
        long end = System.currentTimeMillis() + seconds * 1000L;
        long left;
        while (isRunning() && (left = end - System.currentTimeMillis()) > 0) {
            if (!sleepMillis(Math.min(left, step * 1000L))) {
                return;
            }
        }
    }

    protected void sleepSeconds(int seconds) {
        sleepMillis(seconds * 1000L);
    }

    /** @return false when interrupted (the interrupt flag is kept, unless stop() caused it) */
    private boolean sleepMillis(long millis) {
        pausingThread = Thread.currentThread();
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            if (!stopped) {
                Thread.currentThread().interrupt();
            }
            return false;
        } finally {
            pausingThread = null;
        }
    }

    protected String getJobName() {
        return ClassUtils.getUserClass(getClass()).getSimpleName();
    }

    private boolean isInWindow() {
        JobSchedule s = schedule;
        return s == null || s.contains(new Date());
    }

    /**
     * @return false when the schedule cannot be read, so the run is skipped and tried again at the
     *     next tick
     */
    private boolean loadSchedule() {
        long now = System.currentTimeMillis();
        if (scheduleLoaded && now - scheduleLoadedAt < SCHEDULE_REFRESH_MILLIS) {
            return true;
        }
        SystemFacade facade = systemFacade != null ? systemFacade.getIfAvailable() : null;
        if (facade == null) {
            schedule = null;
            return true;
        }
        try {
            JobsConfiguration conf = facade.getJobsConfiguration(serverId);
            String name = getJobName();
            String beanName = StringUtils.uncapitalize(name);
            schedule = conf.hasJob(name) ? conf.get(name) : conf.hasJob(beanName) ? conf.get(beanName) : null;
            scheduleLoaded = true;
            scheduleLoadedAt = now;
            return true;
        } catch (RuntimeException e) {
            log.warn("cannot read the job schedule of {}, run skipped: {}", getJobName(), e.getMessage());
            log.debug("job schedule failure", e);
            return false;
        }
    }
}
