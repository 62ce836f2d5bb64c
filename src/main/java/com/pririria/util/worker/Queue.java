package com.pririria.util.worker;

/**
 * Implementation of thread-safe queue.
 */
public class Queue {

    /**
     * Default queue size.
     */
    public static final int DEFAULT_QUEUE_SIZE = 5;

    /**
     * Internal data structure of queue.
     */
    protected Object[] queue;

    /**
     * Index of head item in the queue.
     */
    protected int head;

    /**
     * Index of tail item in the queue.
     */
    protected int tail;

    /**
     * Flag to terminate the queue.
     */
    private boolean toTerminate;

    /**
     * Number of thread waiting for space to be available on the queue.
     */
    private int fullWaiters;

    /**
     * Number of thread waiting for item available from the queue.
     */
    private int emptyWaiters;

    /**
     * Initializes the queue with the default size and start it.
     */
    public Queue() {
        this(DEFAULT_QUEUE_SIZE);
    }

    /**
     * Initializes the queue with specified size and start it.
     *
     * @param queueSize the queue size.
     */
    public Queue(int queueSize) {
        queue = new Object[queueSize];
        head = 0;
        // Head and tail are inclusive indices into a circular array, and a tail of -1 alone marks
        // the queue as empty.
        tail = -1;
        fullWaiters = 0;
        emptyWaiters = 0;
        start();
    }

    /**
     * Empty the queue.
     */
    public void emptyQueue() {
        // Old references stay in the array until their slots are overwritten.
        synchronized (queue) {
            tail = -1;
            head = 0;
        }
        notifyFullQueueWaiter(false);
    }

    /**
     * Adds an object at the tail of the queue without waiting.
     *
     * @param object the object to be added to the queue.
     */
    public void enqueue(Object object) {
        enqueue(object, false);
    }

    /**
     * Adds an object at the tail of the queue, with a flag to determine
     * whether to wait while the queue is full.
     *
     * @param object the object to be added to the queue.
     * @param wait true if this method must wait on queue full;
     *      otherwise, return immediately.
     */
    public void enqueue(Object object, boolean wait) {
        while (true) {
            if (wait && full()) {
                System.out.println("\nQueue is full: " + toString());
                waitWhenQueueFull();
                System.out.println("\nQueue is full: after waitWhenQueueFull");
            }
            synchronized (queue) {
                // Checked again under the lock, because another producer may have taken the last
                // free slot after the first check. The continue goes back to waiting, and without
                // wait a full queue returns at once and keeps its items.
                if (full()) {
                    if (wait) {
                        continue;
                    }
                    return;
                }
                if (++tail == queue.length) {
                    tail = 0;
                }
                queue[tail] = object;
                notifyEmptyQueueWaiter(false);
                return;
            }
        }
    }

    /**
     * Replaces an equal object in the queue, or adds it at the tail without
     * waiting if none is found.
     *
     * @param object the object to be added to the queue.
     */
    public void replace(Object object) {
		replace(object, false);
	}

    /**
     * Replaces an equal object in the queue, or adds it at the tail if none
     * is found.
     *
     * @param object the object to be added to the queue.
     * @param wait true if adding must wait on queue full.
     */
	public void replace(Object object, boolean wait) {
		synchronized (queue) {
			if (!empty()) {
				int index = head;
				while (true) {
					// The first equal item, counting from head, is swapped in place and keeps its
					// position in the queue.
					if (object.equals(queue[index])) {
						queue[index] = object;
						return;
					}
					if (index == tail) {
						break;
					}
					if (++index == queue.length) {
						index = 0;
					}
				}
			}
		}
		// If no equal item is found, the object is added as a new tail entry after the lock is
		// released.
		enqueue(object, wait);
	}

    /**
     * Remove the object at the head of the queue, wait if necessary.
     *
     * @return the object at the head of the queue.
     */
    public Object dequeue() {
        return dequeue(true);
    }

    /**
     * Remove the object at the head of the queue, wait if necessary and
     * have a flag to determine whether to wait or not.
     *
     * @param wait true if this method must wait on queue empty;
     *     otherwise, return immediately.
     * @return the object at the head of the queue.
     */
    public Object dequeue(boolean wait) {
        Object result;
        synchronized (queue) {
            if (empty()) {
                if (wait) {
                    // Waits on the queue monitor, which is held here, so the notify in enqueue,
                    // made under the same lock, reaches this thread.
                    waitWhenQueueEmpty();

                    // Null is returned both on termination and on an empty queue without waiting,
                    // so callers cannot tell either case from a stored null.
                    if (toTerminate) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            result = queue[head];
            queue[head] = null;

            // Taking the last item resets the queue to the empty marker rather than advancing
            // head.
            if (head == tail) {
                head = 0;
                tail = -1;
            } else if (++head == queue.length) {
                head = 0;
            }
        }
        notifyFullQueueWaiter(false);
        return result;
    }

    /**
     * Return size of queue
     *
     * @return the actual size of queue.
     */
    public final int size() {
        if (tail < 0) {
            return 0;
        } else {
            int size = tail - head + 1;
            // A negative difference means the tail has wrapped. For example, with length 5, head 3
            // and tail 1, the difference is -1, plus 5 gives 4.
            return (size > 0) ? size : size + queue.length;
        }
    }

    /**
     * Indicates if queue is empty.
     *
     * @return true if queue is empty.
     */
    public final boolean isEmpty() {
        synchronized (queue) {
            return empty();
        }
    }

    /**
     * Unterminate queue.
     */
    public final void start() {
        toTerminate = false;
    }

    /**
     * Terminate queue.
     */
    public final void terminate() {
        // The flag is set before the notifyAll, so woken consumers see it and return null.
        toTerminate = true;
        synchronized(queue) {
            notifyEmptyQueueWaiter(true);
        }
    }

    /**
     * Return the string description of queue.
     *
     * @return the string description of queue.
     */
    public String toString() {
        return ("Queue[" + size() + ", " + head + ", " + tail + "]");
    }

    //////////////////////////////////////////////////////////////
    //  Implementation of helper methods to manage queue
    //////////////////////////////////////////////////////////////

    /**
     * Indicate if queue is empty.
     *
     * @return true if queue is empty.
     */
    protected final boolean empty() {
        return (tail < 0);
    }

    /**
     * Indicate if queue is full.
     *
     * @return true if queue is full.
     */
    protected final boolean full() {
        return (size() == queue.length);
    }

    /**
     * Waits until queue is not full.
     */
    protected final void waitWhenQueueFull() {
        while (true) {

            // Producers wait on this object and consumers wait on queue, so each notify reaches
            // only its own kind of waiter.
            synchronized (this) {
                synchronized(queue) {
                    if (!full()) {
                        break;
                    }
                }

                try {
                    fullWaiters ++;
                    wait();
                    fullWaiters --;
                } catch (InterruptedException ex) {
                }
            }

            if (!full()) {
                break;
            }
        }
    } // end of waitWhenQueueFull()

    /**
     * Notifies thread waiting for space in queue.
     * @param all true if notify all.
     */
    protected final void notifyFullQueueWaiter(final boolean all) {
        // Read under the lock only, since a producer counts itself in after its full check.
        synchronized (this) {
            if (fullWaiters > 0) {
                if (all) {
                    notifyAll();
                } else {
                    notify();
                }
            }
        }
    } // end of notifyFullQueueWaiter()

    /**
     * Waits until queue is not empty.
     */
    protected final void waitWhenQueueEmpty() {
        // The caller must hold the queue lock, which queue.wait requires. The loop checks again
        // after every wake, since another consumer may have taken the item first.
        if (toTerminate) {
            return;
        }
        while (true) {
            try {
                emptyWaiters ++;
                queue.wait();
                emptyWaiters --;
            } catch (InterruptedException ex) {
            }

            if (!empty() || toTerminate) {
                break;
            }
        }
    } // end of waitWhenQueueEmpty()

    /**
     * Notifies thread waiting for item in queue.
     */
    protected final void notifyEmptyQueueWaiter(final boolean all) {
        if (emptyWaiters > 0) {
            if (all) {
                queue.notifyAll();
            } else {
                queue.notify();
            }
        }
    } // end of notifyEmptyQueueWaiter()
}
