package io.oblevik.runtime.sync;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * A background watcher: after start() it calls doWatch() on its own daemon thread, with the
 * configured pause between the end of one pass and the start of the next, until stop(). A pass
 * that throws is logged and the next pass runs as planned.
 */
@Slf4j
public abstract class BaseWatcher {

    private WatcherConfig config = new WatcherConfig();
    private ScheduledExecutorService executor;

    protected abstract void doWatch();

    protected abstract String getWatcherName();

    public void setConfig(WatcherConfig config) {
        this.config = config;
    }

    public synchronized void start() {
        if (executor != null) {
            log.debug("watcher {} already started", getWatcherName());
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, getWatcherName());
            thread.setDaemon(true);
            return thread;
        });
        long pause = config.getPauseSeconds();
        executor.scheduleWithFixedDelay(this::runPass, pause, pause, TimeUnit.SECONDS);
        log.info("watcher {} started, pause={}s", getWatcherName(), pause);
    }

    public synchronized void stop() {
        if (executor == null) {
            return;
        }
        executor.shutdownNow();
        executor = null;
        log.info("watcher {} stopped", getWatcherName());
    }

    private void runPass() {
        try {
            doWatch();
        } catch (RuntimeException e) {
            log.error("watcher {} pass failed, next pass in {}s", getWatcherName(), config.getPauseSeconds(), e);
        }
    }
}
