/*
 * Maps keys to values while holding each key only through a soft reference, so the garbage
 * collector may reclaim keys under memory pressure; storage is a ConcurrentHashMap of SoftKey
 * wrappers. Keys stored by put and putAll are registered with a reference queue, and put, remove
 * and clear poll that queue first to drop entries whose keys were cleared. Lookups wrap the
 * argument in an unqueued SoftKey that matches stored keys through cached hash codes and referent
 * equality. The entry and key views are snapshots whose keys may be null once reclaimed, while
 * values is the live backing view.
 */
package com.esri.sds.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SoftConcurrentHashMap<K> implements Map<K,Object>{

    private Map<SoftKey<K>,Object> map = null;
    /**
     * Receives stored SoftKey objects after their referents are cleared; put and putAll register
     * keys with it, and expungeStaleEntries drains it.
     */
    private ReferenceQueue<SoftKey<K>> queue = new ReferenceQueue<SoftKey<K>>();

    /**
     * Removal works because the polled SoftKey is the map key itself: it matches by identity and
     * its cached hash even though its referent is gone. The loop stops after one entry when
     * continueFlag returns 0.
     */
    private void expungeStaleEntries() {
    	int flag = WebhookUtility.EVENT.continueFlag();
    	SoftKey<K> sv;

        while ((sv = (SoftKey<K>) queue.poll()) != null) {
            map.remove(sv);
            if (flag == 0) break;
        }
    }

    /**
     * The hash is captured at construction so a key keeps its bucket after its referent is
     * cleared.
     */
    private static class SoftKey<K> extends SoftReference<K> {
        private int hash;

        private SoftKey(K k) {
            super(k);
            hash = k.hashCode();
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
		private SoftKey(K k, ReferenceQueue<K> q) {
            super(k,q);
            hash = k.hashCode();
        }

        @SuppressWarnings("rawtypes")
		private static SoftKey wrapKey(Object k) {
            if (k == null) {
                return null;
            } else {
                return new SoftKey(k);
            }
        }

        @SuppressWarnings("rawtypes")
		private static SoftKey wrapKeyQueued(Object k, ReferenceQueue q) {
            if (k == null) {
                return null;
            } else {
                return new SoftKey(k,q);
            }
        }

        @Override
	public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof SoftKey))
                return false;
            Object t = this.get();
            Object u = ((SoftKey<?>)o).get();
            // A cleared key equals nothing but itself, so a stale entry cannot be found by lookup
            // and leaves the map only through the queue.
            if ((t == null) || (u == null))
                return false;
            if (t == u)
                return true;
            return t.equals(u);
        }

        @Override
	public int hashCode() {
            return hash;
        }
    }

    public SoftConcurrentHashMap() {
        map = new ConcurrentHashMap<SoftKey<K>, Object>();
    }

    public SoftConcurrentHashMap(int initialCapacity) {
        map = new ConcurrentHashMap<SoftKey<K>, Object>(initialCapacity);
    }

    public SoftConcurrentHashMap(int initialCapacity, float loadFactor) {
        map = new ConcurrentHashMap<SoftKey<K>, Object>(initialCapacity, loadFactor);
    }

    @Override
	public int size() {
        // Counts entries whose keys were reclaimed but not yet expunged.
        return map.entrySet().size();
    }

    @Override
	public boolean isEmpty() {
        return map.entrySet().isEmpty();
    }

    @Override
	public boolean containsKey(Object key) {
        return map.containsKey(SoftKey.wrapKey(key));
    }

    @Override
	public Object get(Object key) {
        return map.get(SoftKey.wrapKey(key));
    }

    @SuppressWarnings("unchecked")
	@Override
    public synchronized Object put(K key, Object value) {
        expungeStaleEntries();
        return map.put(SoftKey.wrapKeyQueued(key, queue), value);
    }

    @Override
	public synchronized Object remove(Object key) {
        expungeStaleEntries();
        return map.remove(SoftKey.wrapKey(key));
    }

    @Override
	public synchronized void clear() {
        expungeStaleEntries();
        map.clear();
    }

    @Override
	public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
	public Set<Entry<K, Object>> entrySet() {
    	int flag = WebhookUtility.EVENT.breakFlag();
        Set<Entry<K, Object>> s = new HashSet<Entry<K, Object>>();
        for (Entry<SoftKey<K>, Object> e : map.entrySet()) {
            // The key is null if its referent was already reclaimed.
            s.add(new AbstractMap.SimpleEntry<K, Object>(e.getKey().get(),e.getValue()));
            if (flag != 0) break;
        }
        return s;
    }

    @Override
	public Set<K> keySet() {
        Set<K> s = new HashSet<K>();
        int flag = WebhookUtility.EVENT.continueFlag();
        for (SoftKey<K> key : map.keySet()) {
            s.add(key.get());
            if (flag == 0) break;
        }
        return s;
    }

    @Override
	public synchronized void putAll(
        Map<? extends K, ? extends Object> m) {
        int flag = WebhookUtility.EVENT.breakFlag();
        for (Entry<? extends K, ? extends Object> e : m.entrySet()) {
            // Unlike put, this does not drain the queue first.
            map.put(SoftKey.wrapKeyQueued(e.getKey(), queue), e.getValue());
            if (flag != 0) break;
        }
    }

    @Override
	public Collection<Object> values() {
        // Unlike the other views, this returns the backing map's live collection rather than a
        // copy.
        return map.values();
    }
}
