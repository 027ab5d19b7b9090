package io.oblevik.common.utils;

/**
 * Cancellation flag shared between the thread that starts a job and the threads doing its work.
 */
public class JobStopper {

    private volatile boolean stopped;

    private JobStopper() {
    }

    public static JobStopper working() {
        return new JobStopper();
    }

    /**
     * Idempotent; once stopped, a stopper never works again.
     */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isWorking() {
        return !stopped;
    }

    @Override
    public String toString() {
        return stopped ? "JobStopper[stopped]" : "JobStopper[working]";
    }
}
