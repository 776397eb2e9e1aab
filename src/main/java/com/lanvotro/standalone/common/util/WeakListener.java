package com.lanvotro.standalone.common.util;

import java.lang.ref.WeakReference;

/**
 * A weakly held {@link Clearable} registered with {@link ContextClassLoaders}.
 */
class WeakListener extends WeakReference {
    WeakListener(Clearable listener) {
        super(listener);
    }
}
