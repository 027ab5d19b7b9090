/*
 * Binds the polling logic of AbstractWatcher to parameters: last-update times come from ParamDao,
 * cache reads and removals go to ParamCacheManager, and reloads go through ParameterManager.
 * Spring calls watch on a fixed delay, running doWatch through OblevikLockWrapper and passing a
 * RuntimeException to handleException. The full last-update fetch is timed and logged, and the dao
 * can be replaced after construction through setDao.
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.common.utils.lock.OblevikLockWrapper;
import io.oblevik.core.mp.api.dto.Trackable;
import io.oblevik.core.mp.dao.ParamDao;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.ParameterManager;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service("paramWatcher")
public class ParamWatcher extends AbstractWatcher {

    /**
     * Not final so setDao can replace it; calls made after a replacement read from the new dao.
     */
    private ParamDao dao;
    private final ParamCacheManager cacheManager;
    private final ParameterManager parameterManager;

    @Autowired
    public ParamWatcher(ParamDao dao,
                        ParamCacheManager cacheManager,
                        ParameterManager parameterManager) {
        this.dao = dao;
        this.cacheManager = cacheManager;
        this.parameterManager = parameterManager;
    }

    @Scheduled(initialDelay = INITIAL_DELAY_MS, fixedDelay = FIXED_DELAY_MS)
    public void watch() {
        OblevikLockWrapper.executeWithLock(this::doWatch, this::handleException);
    }

    /**
     * Logs the failure, then blocks the calling thread for ERROR_RECOVERY_SEC seconds before
     * logging that the watcher has resumed.
     */
    private void handleException(RuntimeException e) {
        log.error("watcher failed but will retry", e);
        sleep(ERROR_RECOVERY_SEC);
        log.info("watcher reactivated after error pause");
    }

    @Override
    public Date getLastUpdate() {
        return dao.getMaxLastUpdate();
    }

    @Override
    public List<Trackable> getAllLastUpdates() {

        // The StopWatch brackets only the dao call, so the logged time covers the fetch and not
        // the logging.
        StopWatch watch = new StopWatch();
        watch.start();

        List<Trackable> all = dao.getAllLastUpdates();

        watch.stop();
        log.debug("leave getAllLastUpdates, size={}, time={} ms", all.size(), watch.getTotalTimeMillis());

        return all;
    }

    @Override
    public Optional<Trackable> getCachedObject(int id) {
        // A null from the cache becomes an empty Optional, which AbstractWatcher treats as a new
        // parameter to load.
        return Optional.ofNullable(cacheManager.get(id));
    }

    @Override
    public Map<Integer, ? extends Trackable> getAllCachedObjects() {
        return cacheManager.getAll();
    }

    @Override
    public void reload(int pid) {
        // The id here is the same one AbstractWatcher read from the fresh list.
        parameterManager.reload(pid);
    }

    @Override
    public void remove(int id) {
        cacheManager.remove(id);
    }

    public void setDao(ParamDao dao) {
        this.dao = dao;
    }
}
