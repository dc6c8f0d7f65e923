/*
 * Holds a cached value through a soft reference and also keeps its key and owning CacheMap. When
 * the collector enqueues it on the poller's queue, the poller can call dispose to drop that key.
 */
package org.welrano.common.struct;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

class CacheReference<K,V> extends SoftReference<V> {

	private final CacheMap<K,V> cacheMap;

	private final K key;

	public CacheReference(CacheMap<K, V> cacheMap, K key, V referent, ReferenceQueue<? super V> q) {
		super(referent, q);
		this.cacheMap = cacheMap;
		this.key = key;
	}

	public K getKey() {
		return key;
	}

	void dispose() {
		// Removes whatever is mapped under the key, through the map's synchronized remove.
		cacheMap.remove(getKey());
	}

	CacheMap<K,V> getCacheMap() {
		return cacheMap;
	}

	/**
	 * Equality follows the current referents, so two cleared references compare equal; hashCode
	 * likewise becomes 0 once the referent is cleared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof CacheReference<?,?>) {
			CacheReference<?,?> other = (CacheReference<?,?>) obj;
			Object otherItem = other.get();
			V thisItem = this.get();
			if (otherItem == null) {
				if (thisItem == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return otherItem.equals(thisItem);
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		V item = this.get();
		if (item == null) {
			return 0;
		} else {
			return item.hashCode();
		}
	}

	@Override
	public String toString() {
		// String concatenation prints "null" once the referent is cleared.
		return ""+this.get();
	}	
}
