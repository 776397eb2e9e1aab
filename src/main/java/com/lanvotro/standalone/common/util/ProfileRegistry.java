/*
 * Keeps one TimingStats per name in a shared map, locked on the map itself. getProfile creates or
 * reuses one and starts it, stopProfile stops it, and logProfiles writes finished ones to a
 * logger.
 */
package com.lanvotro.standalone.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class ProfileRegistry {
    static Map profiles = new HashMap();

    /**
     * Get named profile
     * @param name Profile name
     */
    public static TimingStats getProfile(String name) {
        TimingStats profile;
        synchronized(profiles) {
            profile = (TimingStats) profiles.get(name);
        	if (profile == null) {
        		profile = new TimingStats(name);
        		profiles.put(name, profile);
        	}
        }
        // Called outside the lock on every lookup, including for an existing profile.
        profile.start();
        return profile;
    }
    
    public static void stopProfile(String name) {
        synchronized(profiles) {
                TimingStats p = (TimingStats) profiles.get(name);
        	if (p != null)
        		p.stop();
        }
    }

    
    public static void logProfiles(Logger logger, boolean clear) {
        logProfiles(logger, clear, 0);
    }

    
    /**
     * Skips running profiles and those whose total is not above lowerBound, so with the default 0
     * a total of 0 is never logged. Removing through the values iterator also removes the map
     * entry.
     */
    public static void logProfiles(Logger logger, boolean clear, int lowerBound) {
        synchronized(profiles) {
            Collection values = profiles.values();
            for(Iterator it = values.iterator(); it.hasNext();) {
                TimingStats profile = (TimingStats) it.next();
                if (!profile.isRunning() && profile.total > lowerBound) {
                    logger.info(profile.toString());
                    if (clear) it.remove();
                }
            }
        }
    }
}
