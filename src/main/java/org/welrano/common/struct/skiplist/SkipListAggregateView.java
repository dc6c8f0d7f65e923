/*
 * Read-only list view that returns, for each item index, the aggregate of that item's ancestor
 * node at one fixed level. Aggregates are computed on demand through the structure. Indexes that
 * share an ancestor return the same aggregate, and the size equals the item count.
 */
package org.welrano.common.struct.skiplist;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

public class SkipListAggregateView<E> extends AbstractList<E> {

	private final SkipListStruct<E> struct;
	private final int		    	level;

	public SkipListAggregateView(SkipListStruct<E> struct, int level) {
		this.struct = struct;
		this.level = level;
	}

	@Override
	public E get(int index) {
		// Finds the search path to the item, so path[level] is its ancestor at the chosen level.
		ISkipNode<E> [] path = struct.indexToPath(index);
		ISkipNode<E> node = path[level];
		struct.ensureAggregate(node);
		E result = node.getAggregate();
		return result;
	}

	boolean checkAggregate(ISkipNode<E> node, E aggregate) {
		// Recomputes the aggregate by walking nbElements children from the down link and compares
		// the result with equals. This requires an aggregator and a non-null aggregate.
		Collection<E> items  = new ArrayList<E>();
		ISkipNode<E> childNode = node.getDown();
		for (int i=0;i < node.getNbElements();i++) {
			E item = childNode.getItem();
			items.add(item);
			childNode=childNode.getNext();
		}
		E checker = struct.getAggregator().aggregate(items);
		return aggregate.equals(checker);
	}

	@Override
	public int size() {
		return struct.getSize();
	}

	/**
	 * @param position
	 * @return index of item at given position
	 */
	public int positionToIndex(long position) {
		int index = struct.positionToIndex(position);
		return index;
	}

}
