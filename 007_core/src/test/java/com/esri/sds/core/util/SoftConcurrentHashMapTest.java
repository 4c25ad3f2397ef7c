/*
 * Checks that SoftConcurrentHashMap behaves as a map for entries added one by one and through
 * putAll: size, lookup, key and entry views, removal and clear.
 */
package com.esri.sds.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SoftConcurrentHashMapTest {

  @Test
  void entriesPutOneByOneAndTogetherAreFoundAndRemoved() {
    SoftConcurrentHashMap<String> cache = new SoftConcurrentHashMap<>();
    cache.put("a", 1);
    cache.put("b", 2);
    cache.put("c", 3);
    cache.putAll(Map.of("d", 4, "e", 5, "f", 6));

    assertEquals(6, cache.size());
    assertEquals(4, cache.get("d"));
    assertEquals(Set.of("a", "b", "c", "d", "e", "f"), cache.keySet());
    // The entry set is compared with SimpleEntry values, which equal any map entry with the same
    // key and value by the Map.Entry contract.
    assertEquals(Set.of(new SimpleEntry<>("a", 1), new SimpleEntry<>("b", 2), new SimpleEntry<>("c", 3),
        new SimpleEntry<>("d", 4), new SimpleEntry<>("e", 5), new SimpleEntry<>("f", 6)), cache.entrySet());

    // remove returns the old value, after which the key is gone from both get and keySet.
    assertEquals(2, cache.remove("b"));
    assertNull(cache.get("b"));
    assertEquals(Set.of("a", "c", "d", "e", "f"), cache.keySet());

    cache.clear();
    assertTrue(cache.isEmpty());
    assertNull(cache.get("a"));
  }
}
