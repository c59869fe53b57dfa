package com.vallenex.android.utils.async;

import androidx.collection.LruCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * <p>A small-size LRU keeping track of slow to satisfy promises. For each key there will at most be one promise satisfied - if there are
 * multiple requests waiting on it, they will be satisfied when the request is finished. If there are no requests pending, the LRU
 * is responsible for managing the active promises in order to limit their number.
 */
public abstract class PromiseCache<K, V> {

	private static final String TAG = "PromiseCache";
	private final PromiseCache<K, V>.LRU lru;
	private final Map<K, Promise<V>> mentioned;
	private final Map<Promise<V>, K> mentionedReverse;
	private final String concreteClass;

	protected abstract int sizeOf(V result);

	protected void onEntryRemoved(K key, V result) {}

	protected abstract Promise<V> create(K key);

	public PromiseCache(int softLimit) {
		lru = new LRU(softLimit);
		mentioned = new HashMap<K, Promise<V>>();
		mentionedReverse = new HashMap<Promise<V>, K>();

		concreteClass = getClass().getSimpleName();
	}

	/**
	 * Returns the promise cached in the LRU for the key, or the one already handed out for it, or creates a new one.
	 */
	public Promise<V> get(K key) {
		// The LRU lookup runs outside the lock; LruCache does its own synchronizing.
		Promise<V> promise = lru.get(key);
		if(promise != null) return promise;

		// One lock guards both maps, so the forward and reverse mappings are always updated
		// together.
		synchronized(mentioned) {
			//have someone running?
			Promise<V> current = mentioned.get(key);
			if(current != null) return current;

			//create and map
			current = create(key);
			// Linking the promise back to the cache lets it report result appearance, loss and
			// access to this cache.
			current.setCache((PromiseCache<Object, V>) this);
			mentioned.put(key, current);
			mentionedReverse.put(current, key);

			return current;
		}
	}

	public int size() {
		return lru.size();
	}

	public void remove(K key) {
		synchronized(mentioned) {
			lru.remove(key);
			Promise<V> promise = mentioned.get(key);
			mentioned.remove(key);
			if(promise != null) {
				mentionedReverse.remove(promise);
				// Unlinking stops a removed promise from putting itself back into the LRU when its
				// result arrives.
				promise.setCache(null);
			}
		}
	}

	/**
	 * Only the LRU is emptied; promises still waiting for results stay mapped and return here when
	 * they finish.
	 */
	public void evictAll() {
		lru.evictAll();
	}

	public void invalidate() {
		lru.evictAll();
		synchronized(mentioned) {
			for(Promise<V> promise : mentioned.values())
				promise.setCache(null);
			mentioned.clear();
			mentionedReverse.clear();
		}
	}

	private K getKey(Promise<V> promise) {
		K ret;
		synchronized(mentioned) {
			ret = mentionedReverse.get(promise);
		}

		// A null key means the promise was removed or invalidated, or was never created by this
		// cache.
		if(ret == null)
			throw new IllegalArgumentException("Result notification from promise not belonging to this cache");

		return ret;
	}

	void resultAppeared(Promise<V> source) {
		lru.put(getKey(source), source);
	}

	void resultDisappeared(Promise<V> source) {
		lru.remove(getKey(source));
	}

	void resultAccessed(Promise<V> source) {
		// A lookup only refreshes the entry's recency in the LRU.
		lru.get(getKey(source));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("PromiseCache[mentioned=");

		synchronized(mentioned) {
			builder.append(mentioned.size());
		}

		return builder.append(",lru=").append(lru).append(']').toString();
	}

	private class LRU extends LruCache<K, Promise<V>> {

		LRU(int softLimit) {
			super(softLimit);
		}

		@Override
		protected int sizeOf(K key, Promise<V> value) {
			Future<Object> future;

			synchronized(value) {
				// Only fulfilled promises may enter the LRU; otherwise their size cannot be
				// measured.
				if(!value.isFullfilled())
					throw new IllegalStateException("Can't calculate size of unfulfilled promise! Outer class: " + concreteClass);
				future = value.future;
			}

			try {
				Object result = future.get();
				return PromiseCache.this.sizeOf((V) result);
			} catch(Exception e) {
				throw new IllegalStateException("Unfullfilled promise", e);
			}
		}

		@Override
		protected void entryRemoved(boolean evicted, K key, Promise<V> oldValue, Promise<V> newValue) {
			Object result = null;
			try {
				result = oldValue.future.get();
			} catch(Exception e) {}

			oldValue.forgetResult(Promise.Amnesia.FULL);

			PromiseCache.this.onEntryRemoved(key, (V) result);
		}
	}
}
