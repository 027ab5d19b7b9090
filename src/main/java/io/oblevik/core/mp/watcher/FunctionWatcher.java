/*
 * Binds the polling logic of AbstractWatcher to functions: last-update times come from
 * FunctionRepository, cache reads and removals go to FunctionCacheManager, and reloads go through
 * FunctionManager. Spring calls watch on a fixed delay, and each run executes doWatch through
 * OblevikLockWrapper, passing a RuntimeException to handleException. doWatch returns at once until
 * start has been called.
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.common.utils.lock.OblevikLockWrapper;
import io.oblevik.core.mp.api.dto.Trackable;
import io.oblevik.core.mp.dao.FunctionRepository;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.service.FunctionManager;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("functionWatcher")
public class FunctionWatcher extends AbstractWatcher {

    private final FunctionRepository dao;
    private final FunctionCacheManager cacheManager;
    private final FunctionManager functionManager;

    @Autowired
    public FunctionWatcher(FunctionRepository dao,
                           FunctionCacheManager cacheManager,
                           FunctionManager functionManager) {
        this.dao = dao;
        this.cacheManager = cacheManager;
        this.functionManager = functionManager;
    }

    /**
     * With fixedDelay, the 4 s gap is counted from the end of the previous run, so runs never
     * overlap on this scheduler.
     */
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
        return dao.getAllLastUpdates();
    }

    @Override
    public Optional<Trackable> getCachedObject(int id) {
        // A null from the cache becomes an empty Optional, which AbstractWatcher treats as a new
        // element to load.
        return Optional.ofNullable(cacheManager.get(id));
    }

    @Override
    public Map<Integer, ? extends Trackable> getAllCachedObjects() {
        return cacheManager.getAll();
    }

    @Override
    public void reload(int id) {
        functionManager.reload(id);
    }

    @Override
    public void remove(int id) {
        cacheManager.remove(id);
    }
}
