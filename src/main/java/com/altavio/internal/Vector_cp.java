package com.altavio.internal;

import java.util.ArrayList;

/**
 * A synchronized list of objects.
 *
 */
public class Vector_cp
{
	/**
	 * Guarded by this instance's monitor; every synchronized method holds it while using the list.
	 */
	protected final ArrayList list = new ArrayList();



	/**
	 * Adds the specified element.
	 */
	public synchronized void add(Object o)
	{
		list.add(o);
	}



	/**
	 * Adds all elements from another vector.
	 */
	public void addAll(Vector_cp otherVector)
	{
		// Takes a snapshot of otherVector under its own lock, then adds it under this instance's lock.
		Object[] elems = otherVector.toArray();
		synchronized (this)
		{
			for (int ii = 0; ii < elems.length; ++ii)
				list.add(elems[ii]);
		}
	}



	/**
	 * Removes all elements.
	 */
	public synchronized void clear()
	{
		list.clear();
	}



	/**
	 * Returns true if this vector contains the specified element.
	 */
	public synchronized boolean contains(Object elem)
	{
		return list.contains(elem);
	}



	/**
	 * Copies my elements into the specified array.
	 */
	public synchronized void copyInto(Object anArray[])
	{
		int siz = list.size();
		// anArray must be at least size() long; any extra slots are left untouched.
		for (int ii = 0; ii < siz; ++ii)
			anArray[ii] = list.get(ii);
	}



	/**
	 * Returns true iff the specified object is identical to this instance.
	 */
	public boolean equals(Object o)
	{
		// Identity only, so two vectors with equal contents are not equal.
		return (this == o);
	}



	/**
	 * Returns the element at the specified location.
	 */
	public synchronized Object get(int index)
	{
		return list.get(index);
	}



	/**
	 * Returns the hashcode value for an instance.
	 */
	public synchronized int hashCode()
	{
		// Depends on the contents, so it changes whenever elements are added or removed.
		return list.hashCode();
	}



	/**
	 * Returns the smallest index of the specified element. Starts search from 0.
	 *
	 * @return the smallest index of the specified element. Starts search from 0.
	 *         If the object is not found, then it returns -1.
	 */
	public synchronized int indexOf(Object elem)
	{
		return list.indexOf(elem);
	}



	/**
	 * A simple accessor method to test if the vector is empty.
	 */
	public synchronized boolean isEmpty()
	{
		return list.isEmpty();
	}



	/**
	 * Removes the element at the specified index.
	 *
	 * @param index The index of the element to remove.
	 */
	public synchronized Object remove(int index)
	{
		// An int argument picks this overload, while an Integer object picks remove(Object).
		return list.remove(index);
	}



	/**
	 * Removes the first occurrence of this object.
	 *
	 * @param o The object to remove.
	 */
	public synchronized void remove(Object o)
	{
		list.remove(o);
	}



	/**
	 * Returns the vector size.
	 */
	public synchronized int size()
	{
		return list.size();
	}



	/**
	 * Returns an array with all the elements previously added.
	 */
	public synchronized Object[] toArray()
	{
		// Returns a new array, a snapshot taken under the lock.
		return list.toArray();
	}



	/**
	 * Returns a string representation of this Vector.
	 */
	public synchronized String toString()
	{
		return list.toString();
	}
}
