package com.mi.suliao.business.utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of at most capacity entries that drops the least recently used one when full. Values may
 * be null. Safe to use from several threads.
 */
public class LRUCache<K, V> {

    private final LinkedHashMap<K, V> mMap;

    public LRUCache(final int capacity) {
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized void put(K key, V value) {
        mMap.put(key, value);
    }

    public synchronized void clear() {
        mMap.clear();
    }

    /** A copy of the entries, least recently used first. */
    public synchronized List<Map.Entry<K, V>> getAll() {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(mMap.size());
        for (Map.Entry<K, V> e : mMap.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<K, V>(e.getKey(), e.getValue()));
        }
        return entries;
    }
}
