/*
 * Wraps a map so that callers can read it but not change it. AbstractMap's put refuses, and the
 * entry set is an unmodifiable view.
 */
package com.calvodex.servicedesk.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** A map that is read and never written (its put and remove refuse). */
public class ReadOnlyMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map;

    public ReadOnlyMap(Map<K, V> map) {
        // The map is wrapped, not copied, so changes made through the original reference still
        // show here.
        this.map = map;
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }
}
