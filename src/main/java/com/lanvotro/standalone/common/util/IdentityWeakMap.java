/*
 * Maps keys by object identity while holding them weakly, and drops an entry once its key object
 * has been garbage collected. Each key is wrapped in an IdentityKey. valuesByHash maps that
 * wrapper to the value, and keysByRef maps a second wrapper, registered with queue, back to the
 * first one. Every lookup, put, remove and size call first runs expunge, which drains the queue
 * and removes both entries for each collected key. A null key is stored under null and never
 * expunged.
 */
package com.lanvotro.standalone.common.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class IdentityWeakMap extends AbstractMap {

    /**
     * Keyed by the lookup wrapper made on the first put of a key; HashMap keeps that same key
     * object when later puts replace the value.
     */
    private final HashMap valuesByHash;

    /**
     * Keys are queue-registered wrappers. Each value is the very wrapper object stored as the key
     * in valuesByHash, which expunge relies on because a cleared wrapper equals only itself.
     */
    private final HashMap keysByRef;

    private final ReferenceQueue queue = new ReferenceQueue();

    public IdentityWeakMap() {
        valuesByHash = new HashMap();
        keysByRef = new HashMap();
    }

    public IdentityWeakMap(int initialCapacity) {
        valuesByHash = new HashMap( initialCapacity );
        keysByRef = new HashMap( initialCapacity );
    }

    public IdentityWeakMap(int initialCapacity, float loadFactor) {
        valuesByHash = new HashMap( initialCapacity, loadFactor );
        keysByRef = new HashMap( initialCapacity, loadFactor );
    }

    public IdentityWeakMap(Map t) {
        this( t.size() );
        putAll( t );
    }

    public void clear() {
        valuesByHash.clear();
        keysByRef.clear();
        expunge();
    }

    public boolean containsKey(Object key) {
        expunge();

        return valuesByHash.containsKey( identityKeyOf( key ) );
    }

    public boolean containsValue(Object value) {
        expunge();

        return valuesByHash.containsValue( value );
    }

    public Set entrySet() {
        throw new AssertionError();
    }

    public boolean equals(Object o) {
        expunge();

        if (!(o instanceof Map)) {
            return false;
        }
        else {
            return entrySet().equals( ((Map) o).entrySet() );
        }
    }

    public int hashCode() {
        return entrySet().hashCode();
    }

    public Object get(Object key) {
        expunge();

        return valuesByHash.get( identityKeyOf( key ) );
    }

    public Set keySet() {
        throw new AssertionError();
    }

    public Object put(Object key, Object value) {
        expunge();

        Object hash = identityKeyOf( key );

        Object prev = valuesByHash.put( hash, value );
        // containsKey matches a live wrapper for the same object, so repeated puts of one key
        // register just one queued reference.
        if (key != null && !keysByRef.containsKey( hash )) {
            IdentityKey ref = new IdentityKey( key, queue );
            keysByRef.put( ref, hash );
        }

        return prev;
    }

    public Object remove(Object key) {
        expunge();

        keysByRef.remove( identityKeyOf( key ) );
        return valuesByHash.remove( identityKeyOf( key ) );
    }

    public int size() {
        expunge();

        return valuesByHash.size();
    }

    public Collection values() {
        expunge();

        return valuesByHash.values();
    }

    /**
     * Builds a fresh wrapper with no queue, purely for lookup; it matches stored wrappers by
     * referent identity rather than by the key's equals.
     */
    private Object identityKeyOf(Object key) {
        return (key != null) ? new IdentityKey( key, null ) : null;
    }

    // a weakly held key that equals only a key for the same live object
    private static final class IdentityKey extends WeakReference {
        private final int hash;

        IdentityKey(Object key, ReferenceQueue queue) {
            super( key, queue );
            // The identity hash is captured up front so hashCode stays the same after the referent
            // is cleared, letting HashMap still locate the entry for removal.
            hash = System.identityHashCode( key );
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            // Requiring a live referent means two cleared wrappers never match each other; a
            // cleared wrapper matches only itself.
            return o == this || (o instanceof IdentityKey && get() != null && get() == ((IdentityKey) o).get());
        }
    }

    private void expunge() {
        Reference ref;
        while ((ref = queue.poll()) != null) {
            Object hash = keysByRef.remove( ref );
            valuesByHash.remove( hash );
        }
    }

    public String toString() {
        return this.getClass().getName() + '@' + Integer.toHexString( System.identityHashCode( this ) );
    }
}
