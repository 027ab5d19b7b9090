package io.oblevik.common.profiler;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * Logs the execution time of proxied calls to methods annotated with @LogExecutionTime and records
 * it in ProfilerManager under the class name and method name.
 */
@Slf4j
@Aspect
@Component
public class LogExecutionTimeAspect {

    @Around("@annotation(io.oblevik.common.profiler.annotation.LogExecutionTime)")
    public Object logExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable {
        long start = System.nanoTime();
        try {
            return joinPoint.proceed();
        } finally {
            long nanos = System.nanoTime() - start;
            String type = joinPoint.getSignature().getDeclaringType().getSimpleName();
            String method = joinPoint.getSignature().getName();
            ProfilerManager.record(type, method, nanos);
            log.info("{}.{} executed in {} ms", type, method, nanos / 1_000_000);
        }
    }
}
