/*
 * Node of a linked multi-level skip list. It links to its previous and next nodes and to its first
 * child below, and it holds a width, a child count, a coverage, a source position and a lazily
 * computed aggregate.
 */
package org.welrano.common.struct.skiplist;

import org.welrano.common.utils.IDisposable;

public interface ISkipNode<E> extends IHasCoverage, IDisposable {

	abstract int getWidth();

	abstract void setWidth(int width);

	abstract int getNbElements();

	abstract void setNbElements(int nbElements);

	abstract long getCoverage();

	void setPrev(ISkipNode<E> node);

	ISkipNode<E> getNext();

	void setNext(ISkipNode<E> next);

	ISkipNode<E> getDown();

	void setDown(ISkipNode<E> element);

	ISkipNode<E> getPrev();

	void setCoverage(long place);

	E getItem();

	void setItem(E pickup);

	abstract int getLevel();

	void dispose();

	boolean isDisposed();

	public E getAggregate();

	public void setAggregate(E pickup);

}
