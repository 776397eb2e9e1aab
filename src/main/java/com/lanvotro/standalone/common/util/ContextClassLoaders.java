/*
 * Keeps a per-thread stack of context class loaders, so a loader can be pushed for a stretch of
 * work and the earlier one restored by a matching pop. Registered Clearable listeners are notified
 * whenever the effective loader changes. Each entry records the loader in effect before its push,
 * and popLoader restores from it. Listeners and stacks are shared static state, and the methods
 * that change them are synchronized on the class.
 */
package com.lanvotro.standalone.common.util;

import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ContextClassLoaders {
    private final static Set weakListeners = new HashSet();
    /**
     * Used as an identity set: the value is ignored, so listeners that are equal but distinct
     * objects are both kept and both cleared.
     */
    private final static Map identityListeners = new IdentityHashMap();
    /**
     * Counts weak registrations since the last purge. On the 501st it exceeds GC_FREQUENCY, so
     * dead wrappers are removed and the count restarts at 0.
     */
    private static int addCount = 0;
    private static String[] strings = {
        "util.classloader",
        "pushing context class loader ",
        " popped ",
        "no context class loader to pop for thread ",
    };

    private final static int GC_FREQUENCY = 500;

    public synchronized static void addListener(Clearable listener) {
        identityListeners.put(listener, "");
    }

    public synchronized static void addWeakListener(Clearable listener) {
        weakListeners.add(new WeakListener(listener));
        ++addCount;
        if (addCount > GC_FREQUENCY) {
            purgeWeakListeners();
            addCount = 0;
        }
    }

    private synchronized static void purgeWeakListeners() {
        for (Iterator entries = weakListeners.iterator(); entries.hasNext();) {
            WeakListener listener = (WeakListener) entries.next();
            if (listener.get() == null) {
                entries.remove();
            }
        }
    }

    /**
     * Clears weak listeners first, dropping any whose referent is gone, then every strong
     * listener. A clear that throws stops the remaining ones.
     */
    public synchronized static void clearAll() {
        for (Iterator entries = weakListeners.iterator(); entries.hasNext();) {
            WeakListener listener = (WeakListener) entries.next();
            Clearable clearable = (Clearable) listener.get();
            if (clearable == null) {
                entries.remove();
            } else {
                clearable.clear();
            }
        }
        for (Iterator entries = identityListeners.keySet().iterator(); entries.hasNext();) {
            Clearable clearable = (Clearable) entries.next();
            clearable.clear();
        }
    }

    public static ClassLoader currentLoader() {
        return loaderFor(Thread.currentThread());
    }

    private static final Map threadStacks = Collections.synchronizedMap(new IdentityHashMap());

    /**
     * Discards top entries whose loader reads as null, so a non-empty result has a usable top.
     * Returns null when the thread has no stack in the map.
     */
    private static Stack stackFor(Thread thread) {
        Stack result = (Stack) threadStacks.get(thread);
        if (result == null) {
            return null;
        }
        while (result.size() > 0 && ((LoaderEntry) result.peek()).getLoader() == null) {
            result.pop();
        }
        return result;
    }

    /**
     * The top entry's loader wins. With no stack, an empty one, or a null loader, the thread's own
     * context class loader is returned.
     */
    public synchronized static ClassLoader loaderFor(Thread thread) {
        Stack entries = stackFor(thread);
        if (entries == null || entries.size() == 0) {
            return thread.getContextClassLoader();
        }
        ClassLoader result = ((LoaderEntry) entries.peek()).getLoader();
        if (result == null) {
            result = thread.getContextClassLoader();
        }
        return result;
    }

    public synchronized static void pushLoader(Thread thread,
        ClassLoader cl) {
    	LoggingConfig.getLogger(strings[0]).info(
            new StringBuffer(strings[1]).append(cl).toString());
        // Read before the push so the entry remembers what to restore. It falls back to the
        // thread's current context loader when nothing is stacked.
        ClassLoader previous = loaderFor(thread);
        LoaderEntry entry;
        Stack entries = stackFor(thread);
        if (entries == null) {
            entries = new Stack();
            entries.push(entry = new LoaderEntry(previous, cl));
            threadStacks.put(thread, entries);
        } else {
            entries.push(entry = new LoaderEntry(previous, cl));
        }
        // Identity comparison, so pushing the loader already in effect leaves listeners untouched.
        if (cl != previous) {
            clearAll();
        }
        thread.setContextClassLoader(cl);
    }

    public synchronized static void pushCurrentLoader(ClassLoader cl) {
        pushLoader(Thread.currentThread(), cl);
    }

    /**
     * Returns the loader pushed by the matching push, or null with a severe log when nothing is
     * stacked for the thread.
     */
    public synchronized static ClassLoader popLoader(Thread thread) {
        LoaderEntry entry;
        Stack entries = stackFor(thread);
        if (entries == null || entries.size() == 0) {
        	LoggingConfig.getLogger(strings[0]).severe(
                new StringBuffer(strings[3]).append(thread).toString());
            return null;
        }
        ClassLoader prevCurrent, newCurrent;
        entry = (LoaderEntry) entries.pop();
        prevCurrent = entry.getPrevious();
        // Defaults to the loader recorded at push time. If an entry remains and its loader is
        // non-null, that loader becomes current instead.
        newCurrent = prevCurrent;
        if (entries.size() > 0) {
            LoaderEntry top = (LoaderEntry) entries.peek();
            while (entries.size() > 0 && top.getLoader() == null) {
                top = (LoaderEntry) entries.pop();
            }
            newCurrent = top.getLoader();
        }
        // Removes the map entry so the thread is no longer referenced by threadStacks.
        if (entries.size() == 0) {
            threadStacks.remove(thread);
        }
        if (newCurrent != entry.getLoader()) {
            clearAll();
        }
        thread.setContextClassLoader(newCurrent);
        LoggingConfig.getLogger(strings[0]).
            info(thread+strings[2]+entry);
        return entry.getLoader();
    }

    public synchronized static ClassLoader popCurrentLoader() {
        return popLoader(Thread.currentThread());
    }

    private static char[] toCharsForDecode(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 55;
        }
        return chars;
    }

    private static String decodeToString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= i % 5 == 0 ? 64 : i % 5 == 1 ? 83 : i % 5 == 2 ? 125 : i % 5 == 3 ? 109 : 55;
        }
        return new String(chars).intern();
    }

}
