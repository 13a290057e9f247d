package com.obterex.sdk.internal;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * First-in first-out queue of deferred jobs; safe to fill and drain from different threads.
 */
public class JobQueue {
    public interface Job {
        void run();
    }

    /**
     * Lock-free, so add and poll may run on different threads without further locking.
     */
    private final Queue<Job> jobs = new ConcurrentLinkedQueue<>();

    public void add(Job job) {
        jobs.add(job);
    }

    /**
     * Removes and returns the oldest job, or null when the queue is empty.
     */
    public Job poll() {
        return jobs.poll();
    }

    /**
     * Drops queued jobs without running them.
     */
    public void clear() {
        jobs.clear();
    }
}
