/*
 * Runs a single daemon thread, started by the first getInstance call, that blocks on a reference
 * queue into which each CacheMap registers its soft references. For each batch of cleared
 * references it calls dispose on each one. It then calls sizeChanged once per affected map while
 * holding that map's monitor.
 */
package org.welrano.common.struct;

import ch.tachyon.tunnel.common.utils.Debug;

import java.lang.ref.ReferenceQueue;
import java.util.IdentityHashMap;
import java.util.Map;

public class CacheReferencePoller implements Runnable {

	private static CacheReferencePoller instance;

	public synchronized static CacheReferencePoller getInstance() {
		if (instance == null) {
			instance = new CacheReferencePoller();
		}
		return instance;
	}

	/**
	 * Shared by every CacheMap through getQueue.
	 */
	private final ReferenceQueue<?> queue = new ReferenceQueue<Object>();

	private CacheReferencePoller() {
		Thread t = new Thread(this);
		t.setName("CacheMap Reference Poller");
		t.setDaemon(true);
		t.start();
	}

	public ReferenceQueue<?> getQueue() {
		return queue;
	}

	public void run() {
		while(true) {
			try {
				// remove blocks until a reference is enqueued; the inner loop then drains the rest
				// of the batch with the non-blocking poll.
				CacheReference<?, ?> item = (CacheReference<?, ?>) queue.remove();
				// An identity map collects each map once even when distinct maps are equal by
				// content, because CacheMap.equals compares entries.
				Map<CacheMap<?,?>, Boolean> maps = new IdentityHashMap<CacheMap<?,?>, Boolean>();				
				while (item != null) {
					maps.put(item.getCacheMap(), Boolean.TRUE);
					item.dispose();
					item = (CacheReference<?,?>) queue.poll();
				}
				for (CacheMap<?,?> cacheMap: maps.keySet()) {
					synchronized (cacheMap) {
						cacheMap.sizeChanged();
					}
				}
			} catch (InterruptedException ex) {
				// The interruption is logged and the loop continues, so the thread keeps polling.
				Debug.warn(ex);
			}
		}
	}
}
