package com.talrarex.util.scheduledTasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.log4j.Logger;

/**
 * A task run once on another thread; its status tells, when it has ended, whether it succeeded and
 * what it returned (or threw).
 */
@Getter
public abstract class AbstractTask {

    private static final Logger log = Logger.getLogger(AbstractTask.class);

    private final String key;
    private final CountDownLatch done = new CountDownLatch(1);
    private Status status;

    protected AbstractTask(String key) {
        this.key = key;
    }

    protected abstract Object call() throws Exception;

    public void run() {
        try {
            status = new Status(true, call());
        } catch (Exception e) {
            log.error("Task " + key + " failed", e);
            status = new Status(false, e);
        } finally {
            done.countDown();
        }
    }

    /** Whether the task ended within the time. */
    public boolean awaitCompletion(long timeout, TimeUnit unit) {
        try {
            return done.await(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Getter
    @AllArgsConstructor
    public static class Status {
        private final boolean success;
        private final Object result;
    }
}
