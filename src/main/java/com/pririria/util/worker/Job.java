package com.pririria.util.worker;

/**
 * A unit of work that a worker runs, with an optional listener and an attached object.
 */
public abstract class Job {

    /**
     * Listener asked before and told after the work.
     */
    private JobListener mListener;

    /**
     * Object the caller attaches to know the job again in its listener.
     */
    private Object mObject;

    public void setListener(JobListener listener) {
        mListener = listener;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }

    /**
     * Runs the work when there is no listener or the listener lets it start, and then tells the
     * listener it is done. A skipped job is not reported as done.
     */
    public void execute() {
        if (mListener == null) {
            doJob();
            return;
        }
        if (mListener.jobStart(this)) {
            doJob();
            mListener.jobDone(this);
        }
    }

    /**
     * Does the work of the job.
     */
    protected abstract void doJob();
}
