/*
 * Exposes clone as public and typed, so code such as CloningArrayList can copy elements without
 * casts.
 */
package org.welrano.common.struct;

public interface PublicCloneable<E>
	extends Cloneable
{
	public E clone();
}
