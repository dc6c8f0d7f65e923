/*
 * Combines a collection of items into one summary value.
 */
package org.welrano.common.struct.skiplist;

import java.util.Collection;

public interface IAggregator<E> {
	public E aggregate(Collection<E> collection);
}
