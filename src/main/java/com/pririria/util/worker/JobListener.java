package com.pririria.util.worker;

/**
 * Hears when a job is about to run and when it is done.
 */
public interface JobListener {

    /**
     * Called before the job runs.
     *
     * @param job the job about to run.
     * @return true to let the job run; false skips it.
     */
    boolean jobStart(Job job);

    /**
     * Called after the job has run.
     *
     * @param job the job that ran.
     */
    void jobDone(Job job);
}
