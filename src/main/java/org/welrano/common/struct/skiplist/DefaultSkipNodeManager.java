/*
 * Default node manager that creates plain SkipNode objects and stores the per-level head nodes and
 * the first and last bottom-level nodes. SkipList reads these and updates them as nodes are added
 * or removed.
 */
package org.welrano.common.struct.skiplist;

import java.util.ArrayList;
import java.util.List;

class DefaultSkipNodeManager<E>  implements SkipNodeManager<E> {

	/**
	 * Each read of a head resets its source position to 0 before returning it.
	 */
	private final List<ISkipNode<E>>	skipHeads = new ArrayList<ISkipNode<E>>() {
		@Override
		public ISkipNode<E> get(int index) {
			ISkipNode<E> result = super.get(index);
			result.setSrcPos(0);
			return result;
		}
	};
	private ISkipNode<E>				first	= null;
	private ISkipNode<E>				last	= null;

	@Override
	public ISkipNode<E> newNode(int level) {
		// The level argument is ignored, so every level gets the same node class.
		return new SkipNode<E>();
	}


	@Override
	public List<ISkipNode<E>> headList() {
		return skipHeads;
	}


	@Override
	public ISkipNode<E> getFirst() {
		if (first != null) {
			first.setSrcPos(0);
		}
		return first;
	}


	@Override
	public void setFirst(ISkipNode<E> first) {
		this.first = first;
	}


	@Override
	public ISkipNode<E> getLast() {
		return last;
	}


	@Override
	public void setLast(ISkipNode<E> last) {
		this.last = last;
	}


}
