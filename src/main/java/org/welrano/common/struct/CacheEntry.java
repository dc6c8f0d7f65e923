/*
 * Provides a map entry view that holds only a key and reads and writes the value through the
 * owning CacheMap, so getValue returns the current value, or null once it has been cleared.
 */
package org.welrano.common.struct;

import java.util.Map;

class CacheEntry<K,V> implements Map.Entry<K, V> {

	private final CacheMap<K,V> cacheMap;

	private final K key;

	public CacheEntry (CacheMap<K,V> cacheMap, K key) {
		this.cacheMap = cacheMap;
		this.key = key;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return cacheMap.get(key);
	}

	public V setValue(V value) {
		return cacheMap.put(key, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CacheEntry<?,?>) {
			CacheEntry<?,?> other = (CacheEntry<?,?>) obj;
			// Equality and hash depend only on the key; the owning map and the value play no part.
			return key.equals(other.key);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}	
}
