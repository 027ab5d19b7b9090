/*
 * Receives the yes-or-no decision on whether processing should go ahead.
 */
package io.oblevik.core.mp.service.worksession;

@FunctionalInterface
public interface ProcessHandler {
    void handleProcess(boolean process);
}
