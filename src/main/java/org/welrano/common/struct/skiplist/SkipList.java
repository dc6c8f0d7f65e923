/*
 * Indexed list backed by a skip list in which each item has a coverage (its IHasCoverage value, or
 * 1), so items can be found by cumulative position as well as by index. Reads go through
 * indexToNode, which caches the last node it visited so sequential access follows links instead of
 * searching. add and remove splice the bottom-level node, fix the manager's first and last nodes
 * and the level-0 parent's down link, then let SkipListStruct update counts and coverage along the
 * search path. An optional aggregator gives each node a summary of its children, read through
 * SkipListAggregateView.
 */
package org.welrano.common.struct.skiplist;

import ch.tachyon.tunnel.common.utils.Pair;
import ch.tachyon.tunnel.common.utils.Utils;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

import org.welrano.common.utils.IDisposable;

public class SkipList<E> extends AbstractList<E> implements RandomAccess, IDisposable {

	private final SkipListStruct<E>	struct;
	private final SkipNodeManager<E> manager;
	/**
	 * Integer.MIN_VALUE marks the cache as empty, so no valid index matches it or its neighbours.
	 */
	private int lastIndex = Integer.MIN_VALUE;
	private ISkipNode<E> lastNode;

	public SkipList() {
		// The default minimum skip factor is 6.
		this(6);
	}

	public SkipList(int minSkipFactor) {
		struct = new SkipListStruct<E>(minSkipFactor);
		manager = struct.getManager();
	}

	public SkipList(int minSkipFactor, SkipNodeManager<E> manager) {
		struct = new SkipListStruct<E>(minSkipFactor, manager);
		this.manager = manager;
	}

	public SkipList(int minSkipFactor, SkipNodeManager<E> manager,IAggregator<E> aggregator) {
		this(minSkipFactor, manager);
		struct.setAggregator(aggregator);
	}

	public SkipList(int minSkipFactor,  IAggregator<E> aggregator) {
		this(minSkipFactor);
		struct.setAggregator(aggregator);
	}

	/**
	 * Structural changes must call this, because they shift indexes and can unlink the cached
	 * node.
	 */
	private void clearCache() {
		lastIndex = Integer.MIN_VALUE;
		lastNode = null;
	}

	/**
	 * Checks the cache for the same, next or previous index, then the first and last nodes, and
	 * only then does a full search from the top. For example, get(4) followed by get(5) follows
	 * one next link.
	 */
	private ISkipNode<E> indexToNode(int index) {
		ISkipNode<E> node;
		if (index == lastIndex) {
			node = lastNode;
		} else if (index == lastIndex + 1) {
			node = lastNode.getNext();
		} else if (index == lastIndex - 1) {
			node = lastNode.getPrev();
		} else if (index == 0) {
			node = manager.getFirst();
			node.setSrcPos(0);
		} else if (index == struct.getSize() - 1) {
			node = manager.getLast();
			// The last node's position is total coverage minus its own coverage: with a total of
			// 20 and a last coverage of 3 it starts at 17.
			long srcPos = struct.getTotalCoverage() - node.getCoverage();
			node.setSrcPos(srcPos);
			return node;// no node cache in this case
		} else {
			Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
			node = location.getSecond();
		}
		lastIndex = index;
		lastNode = node;
		return node;
	}

	/**
	 * @param position
	 *            relative position from the beginning of the list
	 * @return corresponding node
	 */
	public ISkipNode<E> positionToNode(long position) {
		// Returns the bottom-level node whose span contains the position.
		Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.positionToLocation(position);
		return location.getSecond();
	}

	/**
	 * @param position
	 *            relative position from the beginning of the list
	 * @param maxAvgCoverage
	 *            stop going up the levels at the first level whose average
	 *            coverage exceeds this threshold
	 * @return node at the highest level within the threshold
	 */
	public ISkipNode<E> positionToNode(long position, long maxAvgCoverage) {
		Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.positionToLocation(position);
		ISkipNode<E> [] path = location.getFirst();


		ISkipNode<E> result = location.getSecond();

		// Climbs from level 0 while the level's average coverage stays within the threshold. With
		// averages 4, 16 and 64 and a threshold of 20, this returns path[1]. If level 0 already
		// exceeds the threshold, it returns the bottom node.
		for (int level = 0; level < path.length; level++) {
			long avgCoverage = struct.getAvgCoverage(level);
			if (avgCoverage > maxAvgCoverage) {
				break;
			}
			result = path[level];
		}

		return result;
	}

	public ISkipNode<E> headNodeOfLevel(int level) {
		// A negative level gives the first bottom-level node, and a level past the top gives null.
		if (level < 0)
			return manager.getFirst();
		List<ISkipNode<E>> headList = manager.headList();
		if (level < headList.size()) {
			return headList.get(level);
		}
		return null;
	}

	/**
	 * @param position
	 * @return index of item at given position
	 */
	public int positionToIndex(long position) {
		int index = struct.positionToIndex(position);
		return index;
	}

	/**
	 * Makes sure the aggregate of the given node is computed.
	 *
	 * @throws IllegalStateException
	 *             if no aggregator was specified for this list
	 */
	public void ensureAggregate(ISkipNode<E> node) {
		// Aggregates can only be computed with an aggregator, so this fails early without one.
		if (struct.getAggregator() == null) {
			throw new IllegalStateException("No IAggregator was specified for this list");
		}
		struct.ensureAggregate(node);
	}

	@Override
	public E get(int index) {
		ISkipNode<E> node = indexToNode(index);
		E result = node.getItem();
		return result;
	}


	@Override
	public E set(int index, E element) {
		// Searches the structure directly; the cache stays valid because the node itself is kept.
		Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
		ISkipNode<E> node = location.getSecond();
		long oldCoverage = node.getCoverage();
		E result = node.getItem();
		node.setItem(element);
		long newCoverage = node.getCoverage();
		// Changing the item can change the node's coverage. Each ancestor on the path then gets
		// the difference (old 3, new 5 adds 2) and loses its cached aggregate. This is skipped
		// when the coverage is unchanged and there is no aggregator.
		if (oldCoverage != newCoverage || struct.getAggregator() != null) {
			long deltaCoverage = newCoverage - oldCoverage;
			struct.itemUpdated(deltaCoverage);
			ISkipNode<E>[] path = location.getFirst();
			for (ISkipNode<E> parent : path) {
				if (deltaCoverage != 0) {
					parent.setCoverage(parent.getCoverage() + deltaCoverage);
				}
				struct.clearAggregate(parent);
			}
		}
		return result;
	}

	/**
	 * Items without IHasCoverage count as 1, so their positions equal their indexes.
	 */
	private long coverage(E element) {
		if (element instanceof IHasCoverage) {
			return ((IHasCoverage) element).getCoverage();
		}
		return 1;
	}

	@Override
	public void add(int index, E element) {
		clearCache();
		// Computed before insertion, since the size grows afterwards.
		boolean isAtEnd = index == size();
		Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
		ISkipNode<E>[] path = location.getFirst();
		// This is the node currently at the index, which the new node goes in front of. It is null
		// when appending.
		ISkipNode<E> next = location.getSecond();
		ISkipNode<E> node = struct.newNode(-1, element);
		if (next != null) {
			ISkipNode<E> before = next.getPrev();
			if (before != null) {
				// The new node starts where its predecessor's span ends.
				node.setSrcPos(before.getSrcPos() + before.getCoverage());
			} else {
				node.setSrcPos(0);
			}
			node.setNext(next);
			node.setPrev(before);
			next.setPrev(node);
			if (before != null) {
				before.setNext(node);
			}
		} else {
			//we are at the end of the list
			ISkipNode<E> last = manager.getLast();
			if (last != null) {
				// Uses the total coverage before itemAdded adds the new item, so this is still the
				// old last node's start.
				long srcPos = struct.getTotalCoverage() - last.getCoverage();
				last.setSrcPos(srcPos);
				last.setNext(node);
			}
			node.setPrev(last);
			assert last == null || last.getSrcPos() >= 0;
			manager.setLast(node);
		}
		// Inserting in front of the old first node makes the new node first.
		if (Utils.eq(manager.getFirst(), next)) {
			manager.setFirst(node);
		}
		ISkipNode<E> level0 = path[0];
		// The level-0 parent's down link must point at its first child, so it moves to the new
		// node.
		if (Utils.eq(level0.getDown(), next)) {
			level0.setDown(node);
		}

		// Updates sizes and coverage along the path, including any parent splits.
		struct.itemAdded(path, coverage(element),isAtEnd);

	}

	@Override
	public E remove(int index) {
		clearCache();
		Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
		ISkipNode<E>[] path = location.getFirst();
		ISkipNode<E> victim = location.getSecond();
		// The first and last references are moved before unlinking, while the victim's links are
		// still intact.
		if (manager.getFirst().equals(victim)) {
			manager.setFirst(victim.getNext());
		}
		if (manager.getLast().equals(victim)) {
			manager.setLast(victim.getPrev());
		}
		ISkipNode<E> parent = path[0];
		assert struct.isChild(parent, victim);
		// If the victim was its parent's first child, the parent now starts at the victim's
		// successor.
		if (parent.getDown().equals(victim)) {
			parent.setDown(victim.getNext());
		}
		struct.removeNode(victim);
		E result = victim.getItem();
		// The coverage is recomputed from the removed item, matching the value given to itemAdded.
		struct.itemRemoved(path, coverage(result));
		return result;
	}

	@Override
	public int size() {
		return struct.getSize();
	}

	public int getNbAggregateLevels() {
		return struct.getNblevels();
	}

	/**
	 * Valid levels run from 0 to getNbAggregateLevels() - 1.
	 */
	public SkipListAggregateView<E> getAggregateView(int level) {
		if (level < 0 || level >= getNbAggregateLevels()) {
			throw new IllegalArgumentException();
		}
		return new SkipListAggregateView<E>(struct, level);
	}

	public void assertCoherency() {
		struct.assertCoherency();
	}

	public String structToString() {
		return struct.toString();
	}

	@Override
	public void dispose() {
		// Only the manager is disposed, and only when it implements IDisposable.
		if (manager instanceof IDisposable) { 
			((IDisposable) manager).dispose();
		}
	}

}
