package com.pririria.util.worker;

/**
 * A thread that calls process() and then sleeps the interval, until stopped.
 */
public abstract class Worker {

    /**
     * Pause between two calls of process(), in milliseconds.
     */
    private int mInterval;

    /**
     * Cleared by stop(); the loop ends when it sees it.
     */
    private volatile boolean mRunning;

    private Thread mThread;

    /**
     * One round of work, run on the worker thread.
     */
    public abstract void process();

    public void setInterval(int ms) {
        mInterval = ms;
    }

    public void start() {
        mRunning = true;
        mThread = new Thread() {
            @Override
            public void run() {
                while (mRunning) {
                    process();
                    try {
                        Thread.sleep(mInterval);
                    } catch (InterruptedException e) {
                        // stop() interrupts the sleep; the loop condition ends the thread.
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * Ends the loop. The interrupt cuts the sleep short, so the thread ends without waiting the
     * interval.
     */
    public void stop() {
        mRunning = false;
        if (mThread != null) {
            mThread.interrupt();
        }
    }
}
