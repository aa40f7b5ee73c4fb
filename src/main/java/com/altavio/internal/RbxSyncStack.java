package com.altavio.internal;

/**
 * A stack whose operations are synchronized, so several threads may share it.
 */
public class RbxSyncStack extends RbxStack {

    /**
     * Create using a given initial size of the stack.
     */
    public RbxSyncStack(int initialSize) {
        super(initialSize);
    }

    /**
     * Create using the default initial size as specified in DEFAULT_INITIAL_SIZE
     */
    public RbxSyncStack() {
        super();
    }

    public synchronized void clear() {
        super.clear();
    }

    public synchronized boolean contains(Object obj) {
        return super.contains(obj);
    }

    public synchronized Object get(int index) throws IndexOutOfBoundsException {
        return super.get(index);
    }

    public synchronized boolean isEmpty() {
        return super.isEmpty();
    }

    public synchronized Object peek() {
        return super.peek();
    }

    /**
     * Removes and returns the top of the stack, or null when it is empty.
     */
    public synchronized Object pop() {
        return super.pop();
    }

    public synchronized void push(Object obj) {
        super.push(obj);
    }

    public synchronized int size() {
        return super.size();
    }
}
