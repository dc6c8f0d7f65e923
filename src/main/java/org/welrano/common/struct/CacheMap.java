/*
 * Keeps values behind soft references in a HashMap keyed as given, so the garbage collector may
 * reclaim values when memory is short. Each put wraps the value in a CacheReference registered
 * with the queue shared through the CacheReferencePoller singleton. That poller's thread later
 * calls dispose, which removes the key through remove, and then calls sizeChanged. Each mutating
 * call ends in sizeChanged, which tracks the peak size and rebuilds the HashMap after it shrinks
 * to a quarter of that peak. Iterating over entries or keys throws.
 */
package org.welrano.common.struct;

import ch.tachyon.tunnel.common.utils.Monitor;
import ch.tachyon.tunnel.common.utils.Utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CacheMap<K,V> extends AbstractMap<K,V> {

	/**
	 * Entry-set view that works only through the map's own methods: add, contains, remove and size
	 * work, but iteration throws.
	 */
	private class EntrySet extends AbstractSet<Entry<K, V>> {

		@Override
		public Iterator<Entry<K, V>> iterator() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size() {
			return CacheMap.this.size();
		}

		@Override
		public boolean add(java.util.Map.Entry<K, V> o) {
			// Reports true when put returned null, which also happens when the key was mapped to a
			// value that has since been collected.
			if (CacheMap.this.put(o.getKey(), o.getValue()) == null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean contains(Object o) {
			if (o instanceof Entry<?,?>) {
				Entry<?, ?> entry = (Entry<?, ?>) o;				
				// containsKey is checked first because get returns null both for a missing key and
				// for a cleared reference.
				return CacheMap.this.containsKey(entry.getKey()) && Utils.eq(CacheMap.this.get(entry.getKey()), entry.getValue());
			} else {
				return false;
			}
		}

		@Override
		public boolean remove(Object o) {
			// Removes only when the mapped value matches the entry's value, and reports false when
			// remove returns null.
			if (contains(o) && CacheMap.this.remove(((Entry<?, ?>) o).getKey()) != null) {
				return true;
			} else {
				return false;
			}
		}		
	}

	/**
	 * Rebuilding is considered only once the peak reaches MIN_SIZE*SHRINK_FACTOR, which is 400
	 * entries.
	 */
	private static final int MIN_SIZE = 100;

	private static final int SHRINK_FACTOR = 4;

	/**
	 * Largest size seen since the last rebuild; each rebuild resets it to the size at that moment.
	 */
	private int maxSizeSoFar = 0;

	private transient EntrySet entrySet;

	/**
	 * Keys map to soft references, so a key stays present after its value is cleared, until
	 * dispose removes it.
	 */
	private Map<K, CacheReference<K, V>> target = new HashMap<K, CacheReference<K,V>>();

	private final Object targetLock = new Monitor("CacheMap.target");

	private final ReferenceQueue<V> queue;

	public CacheMap() {
		// Every CacheMap takes the poller's single queue, so one background thread handles cleared
		// references for all maps; the cast is unchecked because the queue is typed with a
		// wildcard.
		CacheReferencePoller referencePoller = CacheReferencePoller.getInstance();
		@SuppressWarnings("unchecked")
		ReferenceQueue<V> tmp = (ReferenceQueue<V>) referencePoller.getQueue();
		queue = tmp;
	}

	private CacheReference<K,V> wrap(K key, V item) {
		return new CacheReference<K, V>(this, key, item, queue);
	}

	/**
	 * Returns null both when no reference is mapped and when the referent has been collected.
	 */
	private V unwrap(Reference<V> ref) {
		if (ref == null) {
			return null;
		} else {
			return ref.get();
		}
	}	

	/**
	 * Package-private so the poller can call it after disposing references. Example: with a peak
	 * of 500 and a size that falls to 125, 125*4 = 500 <= 500, so the entries move into a new
	 * HashMap sized 125 and the peak becomes 125. At size 126 nothing happens. After the reset, no
	 * rebuild happens until the peak climbs back to 400.
	 */
	void sizeChanged() {
		int curSize = size();
		maxSizeSoFar = Math.max(maxSizeSoFar, curSize);
		// rebuild the backing map once it has shrunk well below its peak size
		if (maxSizeSoFar >= MIN_SIZE*SHRINK_FACTOR) {
			synchronized(targetLock) {
				int newSize = size();
				if (newSize*SHRINK_FACTOR <= maxSizeSoFar) {
					Map<K, CacheReference<K, V>> previous = target;
					target = new HashMap<K, CacheReference<K,V>>(newSize);
					Iterator<Map.Entry<K, CacheReference<K, V>>> iter = previous.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry<K, CacheReference<K, V>> entry = iter.next();
						target.put(entry.getKey(), entry.getValue());
						// Emptying the old map while copying means it holds no references after
						// the rebuild.
						iter.remove();
					}
					maxSizeSoFar = newSize;							
				}
			}
		}
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return target.containsKey(key);
	}

	@Override
	public synchronized V get(Object key) {
		return unwrap(target.get(key));
	}

	@Override
	public synchronized V put(K key, V value) {
		// Returns the earlier value, or null when the key was absent or its value was already
		// collected.
		V result = unwrap(target.put(key, wrap(key, value)));
		sizeChanged();
		return result;
	}

	@Override
	public synchronized V remove(Object key) {
		V result = unwrap(target.remove(key));
		sizeChanged();
		return result;
	}

	/**
	 * At size 0 with a peak of 400 or more, sizeChanged rebuilds into an empty map and resets the
	 * peak to 0.
	 */
	public synchronized void clear() {
		target.clear();
		sizeChanged();
	}

	public synchronized int size() {
		return target.size();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// The view is created lazily once and then reused; the field is transient, so it is
		// rebuilt on first use after deserialization.
		if (entrySet == null) {
			entrySet = new EntrySet();
		}
		return entrySet;
	}

	@Override
	public Set<K> keySet() {
		throw new UnsupportedOperationException();
	}

	public synchronized String toString() {
		return target.toString();
	}

	@Override
	public synchronized boolean equals(Object o) {
		if (o instanceof CacheMap<?,?>) {
			CacheMap<?,?> other = (CacheMap<?,?>) o;
			// Compares the backing maps, so the result depends on CacheReference.equals, which
			// compares the current referents.
			return target.equals(other.target);
		} else {
			return false;
		}
	}

	@Override
	public synchronized int hashCode() {
		return target.hashCode();
	}
}
