/*
 * Runs submitted tasks on a Spring-managed pool of eight named worker threads, with a queue of at
 * most 50 waiting tasks. The pool is shut down when the bean is destroyed.
 */
package io.oblevik.core.threadpool;

import io.oblevik.core.utils.ExecutorUtil;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OblevikThreadPool {

    private static final int QUEUE_MAX_SIZE = 50;
    private static final int THREAD_COUNT = 8;

    private final ThreadPoolExecutor executor;

    public OblevikThreadPool() {
        this.executor = createExecutor();
        log.info("created oblevik thread pool: {}", executor);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    @PreDestroy
    public void close() {
        ExecutorUtil.shutDown(executor, 30);
        log.info("oblevik thread pool closed: {}", executor);
    }

    private ThreadPoolExecutor createExecutor() {
        // Core and maximum size are equal, so the pool never grows past eight threads and the zero
        // keep-alive has no effect. Once all eight threads are busy and 50 tasks wait,
        // CallerRunsPolicy runs the next task on the submitting thread, so submit blocks that
        // caller until the task finishes.
        return new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT,
                0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(QUEUE_MAX_SIZE),
                new OblevikThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private static class OblevikThreadFactory implements ThreadFactory {
        final AtomicInteger threadCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1, giving names like oblevik-th-1 and oblevik-th-2.
            return new Thread(r, "oblevik-th-" + threadCount.incrementAndGet());
        }
    }
}
