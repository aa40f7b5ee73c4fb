package com.altavio.internal;

/**
 * This queue implementation will grow indefinitely as more elements are enqueued.
 */
public class RbxQueue {

    public static final int DEFAULT_INITIAL_SIZE = 8;

    private static final int CAPACITY_INCREMENT = 8;

    /**
     * head indexes the oldest element and tail the next free slot. head equals tail both when
     * empty and when full, so elementCount tells them apart.
     */
    private int elementCount;

    private Object[] elements = null;

    private int highestCount = 0;
    /**
     * The lowest amount of elements that we've had after every enqueue where
     * the queue was at the highest at that time.
     */
    private int lowestAfterHighest = 0;

    private int head;

    private int tail;

    /**
     * Create using a given initial size of the queue.
     */
    public RbxQueue(int initialSize) {
        elements = new Object[initialSize];
        elementCount = 0;
        head = 0;
        tail = 0;
    }

    /**
     * Create using the default initial size as specified in DEFAULT_INITIAL_SIZE
     */
    public RbxQueue() {
        this(DEFAULT_INITIAL_SIZE);
    }

    public void clear() {
        // Dequeues one element at a time so that every slot is nulled and lowestAfterHighest is
        // kept up to date.
        while (!isEmpty()) {
            dequeue();
        }
        elementCount = 0;
        head = 0;
        tail = 0;
    }

    /**
     * Dequeues - removes - the next element in the queue
     */
    public Object dequeue() {
        if (elementCount == 0) {
            // A null element can't be told apart from an empty queue by this return value.
            return null;
        }
        else {
            Object remObj = elements[head];
            // The slot is nulled so the queue holds no reference to a removed object.
            elements[head] = null;
            head = (head+1) % (elements.length);
            elementCount--;
            if (elementCount < lowestAfterHighest) {
                lowestAfterHighest = elementCount;
            }
            return remObj;
        }
    }

    /**
     * Enqueues the given object
     */
    public void enqueue(Object obj) {
        // The array grows by 8 slots, not by doubling.
        if (elementCount >= elements.length) {
            // Grow the elements array
            Object[] newElements = new Object[elementCount+CAPACITY_INCREMENT];
            if (head < tail) {
                // contiguous elements
                System.arraycopy(elements, 0, newElements, 0, elementCount);
            }
            else {
                // non-contiguous elements
                System.arraycopy(
                    elements, head, newElements, 0, elementCount-head);
                // When full, head equals tail, so the elements run from head to the end and then
                // from 0 to tail. With length 8 and head = tail = 3, 5 are copied from index 3 and
                // then 3 from index 0.
                System.arraycopy(
                    elements, 0, newElements, elementCount-head, tail);
            }
            this.elements = newElements;
            head = 0;
            // After growing, the elements are contiguous from 0.
            tail = elementCount;
        }

        elements[ tail ] = obj;

        // Wrap tail, if needed
        if (++tail == elements.length) {
            tail = 0;
        }

        elementCount++;

        if (elementCount > highestCount) {
            highestCount = elementCount;
            lowestAfterHighest = elementCount;
        }
    }

    /**
     * This will not remove the element, so don't use for something like
     * enumerating through the queue.
     * <br>
     * Throws an IndexOutOfBoundsException if the index is invalid.
     */
    public Object get(int index) throws IndexOutOfBoundsException {
        if (index < 0 || index >= elementCount) {
            throw new IndexOutOfBoundsException(
                "Invalid index: " + index);
        }
        // Wraps around the array end. With length 8, head 6 and index 3, 9 becomes 1.
        int realIndex = head+index;
        int arraySize = elements.length;
        if (realIndex >= arraySize) {
            realIndex -= arraySize;
        }
        return elements[realIndex];
    }

    public boolean isEmpty() {
        return elementCount == 0;
    }

    /**
     * Returns the size of this queue.  This has a constant time.
     */
    public int size() {
        return elementCount;
    }
}
