package com.altavio.internal;

/**
 * A synchronized list of objects: a Vector_cp that can also insert at an index.
 */
public class RbxList_cp extends Vector_cp
{
	/**
	 * Inserts the element at the specified index, shifting later elements up.
	 */
	public synchronized void add(int index, Object o)
	{
		list.add(index, o);
	}
}
