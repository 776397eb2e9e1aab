package com.lanvotro.standalone.common.util;

import java.lang.ref.WeakReference;

/**
 * One pushed context class loader and the loader it replaced, both weakly held.
 */
class LoaderEntry {
    private final WeakReference previous;
    private final WeakReference loader;

    LoaderEntry(ClassLoader previous, ClassLoader loader) {
        this.previous = new WeakReference(previous);
        this.loader = new WeakReference(loader);
    }

    ClassLoader getPrevious() {
        return (ClassLoader) previous.get();
    }

    ClassLoader getLoader() {
        return (ClassLoader) loader.get();
    }

    public String toString() {
        return String.valueOf(getLoader());
    }
}
