package com.altavio.internal;

/**
 * Queue object that has added functionality to support thread based interactions
 * like Producer / Consumer models.  Note, queue has no 'capacity' limit.
 */
public class RbxSyncQueue extends RbxQueue {
    /** The physical synchronized lock. */
    private Sync_cp sync = new Sync_cp();

    /**
     * Create using a given initial size of the queue.
     */
    public RbxSyncQueue(int initialSize) {
        super(initialSize);
    }

    /**
     * Create using the default initial size as specified in DEFAULT_INITIAL_SIZE
     */
    public RbxSyncQueue() {
        super();
    }

    public void clear() {
        synchronized(sync) {
            super.clear();
        }
    }

    /**
     * Dequeues - removes - the next element in the queue
     */
    public Object dequeue() {
        synchronized(sync) {
            return super.dequeue();
        }
    }

    /**
     * Enqueues the given object, and notifies all waiters if the queue was empty
     */
    public void enqueue(Object obj) {
        synchronized(sync) {
            // Read under the same lock as the enqueue, so no other thread can change emptiness in
            // between.
            boolean wasEmpty = isEmpty();

            super.enqueue(obj);
            if (wasEmpty) {
                // Waiters only wait while the queue is empty, so waking them is needed only on the
                // change from empty to non-empty.
                sync.notifyAllWaiting();
            }
        }
    }

    /**
     * This will not remove the element, so don't use for something like
     * enumerating through the queue.
     * <br>
     * Throws an IndexOutOfBoundsException if the index is invalid.
     */
    public Object get(int index) {
        synchronized(sync) {
            return super.get(index);
        }
    }

    public boolean isEmpty() {
        synchronized(sync) {
            return super.isEmpty();
        }
    }

    /**
     * Returns the size of this queue.  This has a constant time.
     */
    public int size() {
        synchronized(sync) {
            return super.size();
        }
    }

    /**
     *  Returns true at once if the queue is not empty, otherwise waits for up to
     *  waitMSecs for an element to be enqueued and returns whether the queue is
     *  then non-empty.
     */
    public boolean waitForNew(int waitMSecs) throws InterruptedException {
        synchronized (sync) {
            // The check and the wait share one lock, so an enqueue can't slip between them and go
            // unnoticed.
            if (!isEmpty()) {
                return true;
            }
            sync.waitOn(waitMSecs);
            // Rechecked rather than assumed true, since the wait can end with no element left.
            return !isEmpty();
        }
    }
}
