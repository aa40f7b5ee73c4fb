package com.altavio.internal;

/**
 * This stack implementation will grow indefinitely as more elements are pushed.
 * Can also look at the stack elements simply by using the get() method by
 * index.
 */
public class RbxStack {

    public static final int DEFAULT_INITIAL_SIZE = 8;

    private static final int CAPACITY_INCREMENT = 8;

    /**
     * Where we actually store the stack elements
     */
    private Object[] elements = null;

    /**
     * The current 'top' of the stack
     */
    private int top;

    /**
     * Create using a given initial size of the stack.
     */
    public RbxStack(int initialSize) {
        elements = new Object[initialSize];
        top = 0;
    }

    /**
     * Create using the default initial size as specified in DEFAULT_INITIAL_SIZE
     */
    public RbxStack() {
        this(DEFAULT_INITIAL_SIZE);
    }

    /**
     * Removes all the elements and resets the stack.
     */
    public void clear() {
        while (top > 0) {
            elements[--top] = null;
        }
    }

    /**
     * Returns whether the given object resides in this stack
     */
    public boolean contains(Object obj) {
        // Slots at or above top are nulled by pop and clear, so only live elements can match. The
        // comparison is by identity, not equals.
        for (int ii=0; ii<elements.length; ii++) {
            if (elements[ii] == obj) {
                return true;
            }
        }
        return false;
    }

    /**
     * This allows the listing of the stack contents by index, where index==0
     * refers to the 'bottom' of the stack, and index==size()-1 the 'top'.
     * <br>
     * Throws an IndexOutOfBoundsException if the index is invalid.
     */
    public Object get(int index) throws IndexOutOfBoundsException {
        // A negative index is not tested here. The array access then throws
        // ArrayIndexOutOfBoundsException, which is also an IndexOutOfBoundsException.
        if (index >= top) {
            throw new IndexOutOfBoundsException(
                "Stack index invalid: " + index);
        }
        return elements[index];
    }

    public boolean isEmpty() {
        return top == 0;
    }

    /**
     * Returns the top of the stack and leaves it there.
     */
    public Object peek() {
        // push refuses null, so a null here always means the stack is empty.
        return (top == 0) ? null : elements[top - 1];
    }

    /**
     * Removes and returns the top of the stack
     */
    public Object pop() {
        if (top == 0) {
            return null;
        }
        Object obj = elements[--top];
        // The slot is nulled so the stack holds no reference to a popped object.
        elements[top] = null;
        return obj;
    }

    /**
     * Puts the given object on top of the stack
     */
    public void push(Object obj) {
        if (obj == null) {
            throw new RbxRuntimeException("null objects not allowed.");
        }
        if (top >= elements.length) {
            // Grow the elements array
            Object[] newElements = new Object[top + CAPACITY_INCREMENT];
            System.arraycopy(elements, 0, newElements, 0, top);
            elements = newElements;
        }
        elements[top++] = obj;
    }

    /**
     * Get the size of this stack
     */
    public int size() {
        return top;
    }
}
