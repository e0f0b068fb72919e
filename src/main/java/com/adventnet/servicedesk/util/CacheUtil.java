/*
 * Keeps process-wide caches in static maps, guarded by the class lock. Each cache name is tied in
 * TABLES to upper-cased table names. A DataStore table listener, registered when the class loads,
 * calls tableWritten, which drops every plain and LRU cache tied to the written table. LRU caches
 * are access-ordered LinkedHashMaps that evict their least recently used entry once they grow past
 * getLRUCacheMaxSize.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plain caches (a name to a value) and LRU caches (a name to a map of at most
 * getLRUCacheMaxSize entries). Each is registered with the tables its value was read from and is
 * dropped as soon as one of them is written.
 */
public class CacheUtil {

    private static final int LRU_MAX_SIZE = 10000;
    private static final Map<String, Object> CACHE = new HashMap<>();
    private static final Map<String, LinkedHashMap<Object, Object>> LRU_CACHE = new HashMap<>();
    /**
     * Maps a cache name to the upper-cased names of the tables its values depend on; an entry is
     * removed together with its caches.
     */
    private static final Map<String, Set<String>> TABLES = new HashMap<>();

    static {
        // Invalidation starts only once this class is initialized, which happens on first use of
        // any of its static methods.
        DataStore.addTableListener(CacheUtil::tableWritten);
    }

    private static synchronized void tableWritten(String tableName) {
        TABLES.entrySet().removeIf(entry -> {
            // A null table name matches every entry and clears all caches; otherwise matching
            // ignores case, because both sides are upper-cased.
            if (tableName != null && !entry.getValue().contains(tableName.toUpperCase())) {
                return false;
            }
            // Plain and LRU caches share one name space, so both maps are cleared for the name.
            CACHE.remove(entry.getKey());
            LRU_CACHE.remove(entry.getKey());
            return true;
        });
    }

    /**
     * Adds to the name's tables rather than replacing them, so a cache stays tied to every table
     * any caller named; a null collection only creates an empty entry. Callers hold the class
     * lock.
     */
    private static void register(String name, Collection<?> tableNames) {
        Set<String> tables = TABLES.computeIfAbsent(name, k -> new HashSet<>());
        if (tableNames != null) {
            tableNames.forEach(table -> tables.add(String.valueOf(table).toUpperCase()));
        }
    }

    public static synchronized void addToCache(String name, Object value, Collection<?> tableNames) {
        register(name, tableNames);
        CACHE.put(name, value);
    }

    public static synchronized Object getFromCache(String name) {
        return CACHE.get(name);
    }

    /** The cached value, its entry registered with the tables too; a DataObject is copied when asked. */
    public static synchronized Object getFromCache(String name, Collection<?> tableNames, boolean copy) {
        // A miss registers nothing, so asking for an absent cache creates no TABLES entry.
        Object value = CACHE.get(name);
        if (value != null) {
            register(name, tableNames);
        }
        // Without copy, the caller gets the cached object itself, and changes made to it show in
        // later reads.
        return copy && value instanceof DataObject ? ((DataObject) value).clone() : value;
    }

    public static synchronized void addToLRUCache(String name, Object key, Object value, Collection<?> tableNames) {
        register(name, tableNames);
        // Access order true makes get move an entry to the end, so removeEldestEntry drops the
        // least recently used one. Example: with a maximum of 10000, the 10001st distinct key
        // evicts the entry read or written longest ago.
        LRU_CACHE.computeIfAbsent(name, k -> new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > getLRUCacheMaxSize(name);
            }
        }).put(key, value);
    }

    public static synchronized Object getFromLRUCache(String name, Object key) {
        Map<Object, Object> cache = LRU_CACHE.get(name);
        // A dropped or never filled cache reads as null, the same as a missing key.
        return cache == null ? null : cache.get(key);
    }

    /** The number of entries in the LRU cache; null when it does not exist (never filled, or dropped). */
    public static synchronized Integer getLRUCacheSize(String name) {
        Map<Object, Object> cache = LRU_CACHE.get(name);
        return cache == null ? null : cache.size();
    }

    public static int getLRUCacheMaxSize(String name) {
        return LRU_MAX_SIZE;
    }
}
