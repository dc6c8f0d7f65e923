/*
 * Exposes an item's or node's coverage length and source position.
 */
package org.welrano.common.struct.skiplist;

public interface IHasCoverage {
	public void setSrcPos(long pos);

	public long getCoverage();

	public long getSrcPos();

}
