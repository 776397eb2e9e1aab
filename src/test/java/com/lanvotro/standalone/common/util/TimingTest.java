/*
 * Checks that named profiles count nested starts and stop only when the outermost stop arrives,
 * and that they are logged as one summary line per profile. It also checks that TimingTracker adds
 * to its total only when the outermost task ends.
 */
package com.lanvotro.standalone.common.util;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.TestCase;

public class TimingTest extends TestCase {
    public void testProfilesCountNestedStartsAndAreLogged() throws Exception {
        // A second getProfile on the same name nests inside the first, so the first stop leaves
        // the profile running and the second stop ends it.
        TimingStats p = ProfileRegistry.getProfile("timing.test");
        ProfileRegistry.getProfile("timing.test");
        Thread.sleep(20);
        ProfileRegistry.stopProfile("timing.test");
        assertTrue(p.isRunning());
        ProfileRegistry.stopProfile("timing.test");
        assertFalse(p.isRunning());
        final StringBuffer logged = new StringBuffer();
        Logger logger = Logger.getAnonymousLogger();
        // With parent handlers off, records go only to the capturing handler and not to the
        // console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                logged.append(r.getMessage()).append('|');
            }
            public void flush() {
            }
            public void close() {
            }
        });
        ProfileRegistry.logProfiles(logger, true, 10);
        ProfileRegistry.logProfiles(logger, true);
        // Across both logProfiles calls exactly one line is expected, and it counts the nested
        // starts as 1 call.
        assertTrue(logged.toString(), logged.toString().matches("timing\\.test: \\d+ ms in 1 calls\\|"));
    }

    public void testTrackerSumsOnlyOutermostTask() throws Exception {
        // The tracker keeps static state, so it is cleared first.
        TimingTracker.reset();
        int outer = TimingTracker.begin("outer");
        int inner = TimingTracker.begin("inner");
        Thread.sleep(20);
        TimingTracker.end(inner);
        // Ending the inner task adds nothing; the total grows only when the outer task ends, by at
        // least the 20 ms slept.
        assertEquals(0, TimingTracker.getTotalTime());
        TimingTracker.end(outer);
        assertFalse(TimingTracker.isActive());
        assertTrue(TimingTracker.getTotalTime() >= 20);
    }
}
