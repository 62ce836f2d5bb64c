package com.pririria.rpc;

import com.pririria.util.worker.Job;
import com.pririria.util.worker.Queue;
import com.pririria.util.worker.Worker;

/**
 * The shared worker that runs queued server jobs one at a time on its own thread.
 */
public class RpcWorker extends Worker {

    /**
     * Room for the lookups and uploads queued while one request is on the wire. The queue
     * drops a new job when it is full and the caller does not wait.
     */
    private static final int QUEUE_SIZE = 100;

    private static RpcWorker mInstance;

    private final Queue mQueue = new Queue(QUEUE_SIZE);

    private RpcWorker() {
    }

    /**
     * Returns the running worker, and starts a new one when there is none or the last was stopped.
     */
    public static synchronized RpcWorker getInstance() {
        if (mInstance == null) {
            mInstance = new RpcWorker();
            mInstance.start();
        }
        return mInstance;
    }

    /**
     * Queues a job; wait is passed on to Queue.enqueue.
     */
    public void addJob(Job job, boolean wait) {
        mQueue.enqueue(job, wait);
    }

    /**
     * Waits for the next job and runs it. A terminated queue hands back null.
     */
    @Override
    public void process() {
        Job job = (Job) mQueue.dequeue();
        if (job != null) {
            job.execute();
        }
    }

    /**
     * Stops the thread and terminates the queue, which wakes a waiting dequeue. The instance is
     * cleared so that the next getInstance() starts a new worker.
     */
    @Override
    public void stop() {
        synchronized (RpcWorker.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
        super.stop();
        mQueue.terminate();
    }
}
