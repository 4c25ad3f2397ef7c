/*
 * Keeps a concurrent map whose keys are held only through soft references, so the collector may
 * reclaim a key object while its value stays in the map until the entry is purged. Each key is
 * wrapped in a SoftKey that caches the key's hash and compares by the keys' own equals. The
 * writing methods put, remove and clear are synchronized and first drain the reference queue,
 * dropping entries whose keys were reclaimed. Reads go straight to the backing ConcurrentHashMap
 * with a fresh wrapper built only for the lookup.
 */
package com.esri.sds.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SoftConcurrentHashMap<K> implements Map<K, Object> {

  /**
   * Backing map built by each constructor, which passes the capacity and load factor through
   * unchanged.
   */
  private Map<SoftKey<K>, Object> store = null;

  /**
   * The collector enqueues SoftKeys here once their keys are cleared, but only those registered by
   * put and putAll.
   */
  private ReferenceQueue<SoftKey<K>> keyQueue = new ReferenceQueue<SoftKey<K>>();

  private void expungeStaleEntries() {
    SoftKey<K> key = null;
    // A polled key's referent is cleared, so its equals matches only itself by identity, and the
    // map removes exactly that stored wrapper.
    while ((key = (SoftKey<K>) keyQueue.poll()) != null) {
      store.remove(key);
    }
  }

  public SoftConcurrentHashMap() {
    this.store = new ConcurrentHashMap<SoftKey<K>, Object>();
  }

  public SoftConcurrentHashMap(int initialCapacity) {
    this.store = new ConcurrentHashMap<SoftKey<K>, Object>(initialCapacity);
  }

  public SoftConcurrentHashMap(int initialCapacity, float loadFactor) {
    this.store = new ConcurrentHashMap<SoftKey<K>, Object>(initialCapacity, loadFactor);
  }

  @Override
  public int size() {
    return this.store.entrySet().size();
  }

  @Override
  public boolean isEmpty() {
    return this.store.entrySet().isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    // A wrapper without a queue is enough for lookups because hash and equality depend only on the
    // key, not on the queue.
    return this.store.containsKey(SoftKey.wrap(key));
  }

  @Override
  public Object get(Object key) {
    return this.store.get(SoftKey.wrap(key));
  }

  @Override
  public synchronized Object put(K key, Object value) {
    expungeStaleEntries();
    return this.store.put(SoftKey.wrap(key, this.keyQueue), value);
  }

  @Override
  public synchronized Object remove(Object key) {
    expungeStaleEntries();
    return this.store.remove(SoftKey.wrap(key));
  }

  @Override
  public synchronized void clear() {
    expungeStaleEntries();
    this.store.clear();
  }

  @Override
  public boolean containsValue(Object value) {
    return this.store.containsValue(value);
  }

  @Override
  public Set<Entry<K, Object>> entrySet() {

    Set<Map.Entry<K, Object>> entrySet = new HashSet<Map.Entry<K, Object>>();

    Set<Entry<SoftKey<K>, Object>> set = this.store.entrySet();
    Iterator<Entry<SoftKey<K>, Object>> iter = set.iterator();
    while (iter.hasNext()) {
      Map.Entry<SoftKey<K>, Object> next = iter.next();
      // A key cleared by the collector but not yet expunged shows up here as null.
      entrySet.add(new AbstractMap.SimpleEntry<K, Object>(next.getKey().get(), next.getValue()));
    }

    return entrySet;
  }

  @Override
  public Set<K> keySet() {

    Set<K> keys = new HashSet<K>();

    Set<SoftKey<K>> softKeys = this.store.keySet();
    for (SoftKey<K> softKey : softKeys) {
      // As in entrySet, a cleared but not yet expunged key is added as null.
      keys.add(softKey.get());
    }

    return keys;
  }

  @Override
  public synchronized void putAll(Map<? extends K, ? extends Object> m) {

    Set<?> entrySet = m.entrySet();
    Iterator<?> iter = entrySet.iterator();
    while (iter.hasNext()) {
      Map.Entry<K, Object> next = (Entry<K, Object>) iter.next();
      this.store.put(SoftKey.wrap(next.getKey(), this.keyQueue), next.getValue());
    }
  }

  @Override
  public Collection<Object> values() {
    return this.store.values();
  }

  private static class SoftKey<K> extends SoftReference<K> {

    /**
     * Cached at construction because the key may be cleared later, and the map must still hash a
     * stale wrapper to its old bucket to remove it.
     */
    private int hash;

    private SoftKey(K k) {
      super(k);
      hash = k.hashCode();
    }

    private SoftKey(K k, ReferenceQueue<K> queue) {
      super(k, queue);
      hash = k.hashCode();
    }

    private static SoftKey wrap(Object k) {

      if (k == null) { return null; }

      return new SoftKey(k);
    }

    private static SoftKey wrap(Object k, ReferenceQueue queue) {

      if (k == null) { return null; }

      return new SoftKey(k, queue);
    }

    @Override
    public boolean equals(Object o) {

      if (this == o) { return true; }
      if (!(o instanceof SoftKey)) { return false; }

      Object t = this.get();
      Object u = ((SoftKey) o).get();

      // Once a key is cleared its wrapper equals nothing but itself, so a stale entry never
      // answers a new lookup.
      if ((t == null) || (u == null)) { return false; }

      // Wrapping the same key object twice gives two distinct SoftKeys that match here without
      // calling equals.
      if (t == u) { return true; }

      return t.equals(u);
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }
}
