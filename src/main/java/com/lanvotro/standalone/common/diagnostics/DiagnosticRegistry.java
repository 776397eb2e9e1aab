package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of Diagnostics reported by one or more Reporter objects.
 *
 *
 */
public class DiagnosticRegistry {

    private final Map diagnostics = new HashMap();

    public Reporter reporterFor(String name) {
        return newReporter(new ProfileKey(name));
    }

    public Reporter reporterFor(String name, TypeRef type) {
        return newReporter(new ProfileKey(name, type));
    }

    public Reporter reporterFor(String name, MethodSignature method) {
        return newReporter(new ProfileKey(name, method));
    }

    public Reporter newReporter(final ProfileKey key) {
        return new Reporter(key, this);
    }

    public void put(final ProfileKey key, Diagnostic value) {
        synchronized (diagnostics) {
            diagnostics.put(key, value);
        }
    }

    public Diagnostic get(final ProfileKey key) {
    	Diagnostic value;
        synchronized (diagnostics) {
        	value = (Diagnostic) diagnostics.get(key);
        }
        return value;
    }


    /** Retrieve the last value reported for every report key and its value. */
    public Map getAll() {
        synchronized (diagnostics) {
            return Collections.unmodifiableMap(new HashMap(diagnostics));
        }
    }

    /** Retrieve the last value reported for every report key that has the
     * given name and its value. */
    public Map filterByName(String name) {
        return filter(new KeyFilter(name));
    }

    /** Retrieve the last value reported for every report key that has the
     * given TypeRef and its value. */
    public Map filterByType(TypeRef type) {
        return filter(new KeyFilter(type));
    }

    /**
     * Retrieve the last value reported for every report key that has this <code>name</code> and this
     * type combination and its value. <code>type</code> is a {@link TypeRef} that represents the
     * elemment that was being reported on.
     */
    public Map filterByNameAndType(String name, TypeRef type) {
        return filter(new NameAndTypeFilter(name, type));
    }

    /** Retrieve the last value reported for every report key that has the
     * given MethodSignature and its value. */
    public Map filterByMethod(MethodSignature method) {
        return filter(new KeyFilter(method));
    }

    private Map filter(ReporterFilter filter) {
    	Map retval = new HashMap();
    	Map.Entry entry;
        synchronized (diagnostics) {
            for (Iterator it = diagnostics.entrySet().iterator(); it.hasNext();) {
                entry = (Map.Entry) it.next();
                ProfileKey key = (ProfileKey) entry.getKey();
                if (filter.accept(key)) {
                	retval.put(key, entry.getValue());
                }
            }
        }
        return retval;
    }

    /**
     * Integrate the contents of the input into the current registery.  This may replace existing
     * entries with the same {@link ProfileKey}.
     */
    public void merge(DiagnosticRegistry registry) {
        Map other = registry.getAll();
        synchronized (diagnostics) {
            diagnostics.putAll(other);
        }
    }
    
    /** Remove all values that have been reported and stored in this registry. */
    public void clear() {
        synchronized (diagnostics) {
            diagnostics.clear();
        }
    }
}
