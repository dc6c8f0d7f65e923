/*
 * Holds a cached value through a weak reference and also keeps its key and owning WeakCacheMap.
 * After the value is cleared, purge reads the key to drop the entry.
 */
package org.welrano.common.struct;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class WeakCacheReference<K,V> extends WeakReference<V> {

	private final WeakCacheMap<K,V> cacheMap;

	private final K key;

	public WeakCacheReference(WeakCacheMap<K, V> cacheMap, K key, V referent, ReferenceQueue<? super V> q) {
		super(referent, q);
		this.cacheMap = cacheMap;
		this.key = key;
	}

	public K getKey() {
		return key;
	}

	void dispose() {
		// Removes whatever is currently mapped under the key, through the map's remove.
		cacheMap.remove(getKey());
	}

	WeakCacheMap<K,V> getCacheMap() {
		return cacheMap;
	}

	/**
	 * Two references are equal when their referents are equal or both have been cleared. purge's
	 * conditional remove relies on this to tell a cleared reference from a live replacement.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof WeakCacheReference<?,?>) {
			WeakCacheReference<?,?> other = (WeakCacheReference<?,?>) obj;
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

	/**
	 * Changes to 0 once the referent is cleared, so the hash is not stable over the reference's
	 * lifetime.
	 */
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
		// Prints "null" once the referent is cleared.
		return ""+this.get();
	}	
}
