/*
 * Stores a clone of each element passed to add, set, addAll and the copy constructor, and returns
 * a clone from get and remove. Null elements pass through without cloning.
 */
package org.welrano.common.struct;

import java.util.ArrayList;
import java.util.Collection;

public class CloningArrayList<E extends PublicCloneable<E>>
	extends ArrayList<E>
{
	public CloningArrayList()
	{
		super();
	}
	
	public CloningArrayList(Collection<? extends E> c)
	{
		super(c.size());
		addAll(c); // clones each element
	}
	
	public CloningArrayList(int initialCapacity)
	{
		super(initialCapacity);
	}
	
	public E get(int index)
	{
		return clone(super.get(index));
	}

	public E set(int index, E element)
	{
		// The value returned is the element that was stored before and is handed out without
		// cloning.
		return super.set(index, clone(element));
	}

	public boolean add(E e)
	{
		return super.add(clone(e));
	}

	public void add(int index, E element)
	{
		super.add(index, clone(element));
	}

	public E remove(int index)
	{
		return clone(super.remove(index));
	}

	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		for (E item: c)
		{
			add(item);
		}
		// Returns true even when the collection is empty.
		return true;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c)
	{
		for (E item: c)
		{
			// Advancing the index keeps the source order: inserting [a, b] at 2 places a at 2 and
			// b at 3.
			add(index++, item);
		}
		return true;
	}

	private E clone(E item)
	{
		if (item == null)
		{ // allow null usage
			return null;
		}
		return item.clone();
	}
}
