/*
 * Measures elapsed wall-clock milliseconds across repeated start/stop intervals and keeps a
 * running total, count, minimum and maximum. It logs progress through the "performance" logger
 * when enabled. The static factory and lookup methods return null when
 * SystemInfo.isPerformanceTiming is off, and the null-tolerant static helpers let callers use such
 * a timer without checks. Named timers can be shared through a static map, and each timer keeps
 * its own map of child timers with dotted names. report() publishes the figures to Reporter and
 * logs summaries for the timer and its children, and reset() then clears the figures for the next
 * round.
 */
package com.lanvotro.standalone.common.logging;

import com.lanvotro.standalone.common.diagnostics.Reporter;
import com.lanvotro.standalone.common.types.TypeRef;
import com.lanvotro.standalone.common.util.SystemInfo;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A class for running timers to check performance.
 * <p>
 * The object lifecycle of a PerformanceTimer is:
 * <ol>
 * <li>Create the PerformanceTimer using the constructor, passing true
 * to enable logging during start and stop.  A name is optional, 
 * but helpful.
 * <li> Call start(), stop(), and maybe lap() as necessary
 * <li> Read and report the values by calling report()
 * <li> Reset the object by calling reset() in preparation for the start of the
 *    next measurement.
 * </ol>
 * 
 */
public class PerformanceTimer {

    /**
     * Each call fetches the logger from LoggingConfig again under the name "performance"; nothing
     * here holds on to it.
     */
    public static final Logger logger() {
        return LoggingConfig.getLogger(messages[5]);
    }

    /**
     * Constructor.  
     * @param enableLogging set to true iff you want Logger messages
     * about the duration of this timer to be made during the
     * start() and stop() events.
     */
    public PerformanceTimer(boolean enableLogging) {
        // With this constructor the name stays null, so log lines print "null" in its place and
        // register() files the timer under a null key.
        this.enabled = enableLogging;
        depth = 0;
    }
    
    private PerformanceTimer(String name, boolean enableLogging) {
        this.enabled = enableLogging;
        depth = 0;
        this.name = name;
    }
    
    /**
     * Returns null when performance timing is switched off, so callers should use the static
     * helpers such as startTimer, which ignore null.
     */
    public static PerformanceTimer createTimer(String name, boolean enableOutput) {
        if (SystemInfo.isPerformanceTiming) {
            return new PerformanceTimer(name, enableOutput);
        } else {
            return null;
        }        
    }
    
    /**
     * Start the timer, and log information if logging is enabled.
     */
    public PerformanceTimer start() {
        // stopTime and lastMark are both seeded here, so a lap right after start measures from the
        // start and no stop time is left over from an earlier run.
        running = true;
        startTime = System.currentTimeMillis();
        lastMark = startTime;
        stopTime = System.currentTimeMillis();
        
        // Logging needs both this timer's own flag and the global timing switch.
        if (enabled && SystemInfo.isPerformanceTiming) {
            logger().info(startMessage());
        }
        return this;
    }

    public static void startTimer(PerformanceTimer timer) {
        if (timer != null) {
            timer.start();
        }
    }
    
    public static void stopTimer(PerformanceTimer timer) {
        if (timer != null) {
            timer.stop();
        }
    }
    
    public static void reportTimer(PerformanceTimer timer) {
        if (timer != null) {
            timer.report();
        }
    }
    
    public static void register(PerformanceTimer timer) {
        if (timer != null) {
            timers.put(timer.name, timer);
        }
    }
    
    public void register() {
        register(this);
    }
    
    public static void unregister(PerformanceTimer timer) {
        if (timer != null) {
            timers.remove(timer.name);
        }
    }
    
    public void unregister() {
        unregister(this);
    }
    
    public static PerformanceTimer getTimer(String name, boolean enableLogging) {
        if (SystemInfo.isPerformanceTiming) {
            // An already registered timer is returned unchanged with its own logging flag;
            // enableLogging only applies when a new timer is created.
            PerformanceTimer result = (PerformanceTimer) timers.get(name);
            if (result == null) {
                result = createTimer(name, enableLogging);
                register(result);
            }
            return result;
        } else {
            return null;
        }
    }

    public void rename(String newName) {
        // While running, renaming only logs a lap under the new name and keeps the current name;
        // otherwise the name changes and timing starts fresh.
        if (running) {
            lap(newName);
        } else {
            name = newName;
            start();
        }
    }
    
    public PerformanceTimer getChild(String name) {
        // Child names are dotted paths, e.g. getChild("parse") on a timer named "load" yields
        // "load.parse", and repeated calls return the same child. Unlike createTimer, this ignores
        // the timing switch and never returns null.
        String childName = this.name + "." + name;
        PerformanceTimer timer = (PerformanceTimer) children.get(childName);
        if (timer == null) {
            timer = new PerformanceTimer(childName, enabled);
            children.put(childName, timer);
        }
        return timer;
    }
    
    public void lap(String lapName) {
        // When timing is on, a lap on a stopped timer only logs a notice and does not advance the
        // lap counter.
        if (!running && SystemInfo.isPerformanceTiming) {
            logger().info(messages[15] + lapName);
            return;
        }
        // depth counts laps since construction or reset and numbers each lap line, so the third
        // lap prints as "#3".
        depth++;
        
        if (SystemInfo.isPerformanceTiming) {
            long now = System.currentTimeMillis();
            // Each lap measures from the previous lap or from start: with a start at 1000 ms, laps
            // at 1200 and 1500 report 200 and 300.
            long lapTime = now - lastMark;
            logger().info(formatLapLine(lapName, lapTime));
            lastMark = now;
        }        
    }
    
    private String formatLapLine(String lapName, long lapTime) {
        // Builds e.g. "Lap #2: parse of load: 300 ms".
        StringBuffer result = new StringBuffer(lapPrefix);
        result.append("#");
        result.append(depth);
        result.append(messages[14]);
        result.append(lapName);
        result.append(messages[13]);
        result.append(name);
        result.append(messages[12]);
        result.append(lapTime);
        result.append(messages[4]);
        return result.toString();
    }
      
    /**
     * Stop the timer, and log information if output is enabled.
     */    
    public PerformanceTimer stop() {
        // A stop without a running start does nothing, so repeated stops add nothing to count or
        // totals.
        if (running) {
            stopTime = System.currentTimeMillis();
            // Runs of 40 and 60 ms give total 100, min 40, max 60 and count 2; the int cast
            // applies only to the single interval.
            int duration = (int) (stopTime - startTime);
            totalTime += duration;                
            // minTime starts at Integer.MAX_VALUE, so the first interval always becomes the
            // minimum.
            minTime = Math.min(duration, minTime);
            maxTime = Math.max(duration, maxTime);
            if (SystemInfo.isPerformanceTiming && enabled) {
                logger().info(stopMessage());
            }
            running = false;
            count++;
        }
        return this;
    }
    
    /**
     * Record the timing metrics and, if the total time reaches the configured threshold,
     * log a summary of this timer and of its children.
     */
    public void report() {
        recordMetrics();
        // Metrics are published before this check; logging needs timing on and a total at or above
        // SystemInfo.performanceThreshold.
        if (SystemInfo.isPerformanceTiming && totalTime >= SystemInfo.performanceThreshold) {
            logger().info(summaryMessage());
            if (!children.isEmpty()) {
                // childTotal adds up every child's total, including children whose own totals fall
                // below the threshold.
                long childTotal = 0;
                for (Iterator iter = children.values().iterator(); iter.hasNext();) {
                    PerformanceTimer child = (PerformanceTimer) iter.next();
                    childTotal += child.getTotalTime();
                    // Each child applies the threshold itself and recurses into its own children.
                    child.report();
                }
                logger().info(childrenMessage(childTotal));
            }
        }
    }

    private void recordMetrics() {
        // Totals under 10 ms publish nothing, and the children are skipped as well because the
        // recursion below is never reached.
        if (totalTime < 10) {
            return;
        }
        
        // "parse:io" splits into basename "parse" and category "io"; a name with no colon, a
        // leading colon or a null name is used whole, with category "default".
        int namespaceIndex = name == null ? -1 : name.indexOf(':');
        String basename;
        TypeRef category;
        if (namespaceIndex > 0) {
            basename = name.substring(0, namespaceIndex);
            // A suffix that TypeRef.of rejects with IllegalArgumentException falls back to the
            // "default" category.
            try {
                category = TypeRef.of(name.substring(namespaceIndex + 1));
            } catch (IllegalArgumentException iae) {
                category = TypeRef.of(messages[7]);
            }
        } else {
            basename = name;
            category = TypeRef.of(messages[7]);
        }
        
        // The total is always published, e.g. as "timer.parse.total".
        Reporter.of(messages[11] + basename + messages[9], category).reportValue(totalTime);

        // Min, max and average are published only for two or more intervals; a total of 100 over 2
        // runs gives an average of 50.0.
        if (count > 1) {
            double average = (double) totalTime / count;
            Reporter.of(messages[11] + basename + messages[10], category).reportValue(minTime);
            Reporter.of(messages[11] + basename + messages[6], category).reportValue(maxTime);
            Reporter.of(messages[11] + basename + messages[8], category).reportValue(average);
            
        }
        
        // Each child publishes under its own dotted name and is subject to the same 10 ms cutoff.
        if (!children.isEmpty()) {
            for (Iterator iter = children.values().iterator(); iter.hasNext();) {
                ((PerformanceTimer)iter.next()).recordMetrics();
            }
        }
    }
    
    /**
     * The order matters: reporting after reset would see zeroed figures.
     */
    public static void reportAndReset(PerformanceTimer timer) {
        if (timer != null) {
            timer.report();
            timer.reset();
        }        
    }
    
    /**
     * Clears the measurements but keeps the name, logging flag, children and registry entry. A
     * running timer is marked stopped, so a following stop() does nothing.
     */
    public void reset() {
        startTime = 0;
        stopTime = 0;
        totalTime = 0;
        count = 0;
        minTime = Integer.MAX_VALUE;
        maxTime = 0;
        running = false;
        depth = 0;
        lastMark = 0;        
        for (Iterator iter = children.values().iterator(); iter.hasNext();) {
            ((PerformanceTimer) iter.next()).reset();
        }
    }

    /**
     * Stop the timer and then report its current status. Provided for convenience.
     * @see #stop
     * @see #report
     */
    public void stopAndReport() {
        // stop() comes first so the interval in progress is included in the report.
        stop();
        report();
    }
    
    /**
     * Get the total amount of time spent (in milliseconds) on this PerformanceTimer object.
     * @return the sum of the time intervals (in milliseconds) that this PerformanceTimer
     * object has measured.
     */
    public long getTotalTime() {
        return totalTime;
    }
    
    private String formatStopTime() {
        try {
            // Uses the default locale's full time style; on any exception it falls back to raw
            // epoch milliseconds.
            return DateFormat.getTimeInstance(DateFormat.FULL).format(new Date(stopTime));
        } catch (Exception e) {
            return "" + stopTime;
        }
    }
    
    private String formatStartTime() {
        try {
            // Uses the same fallback as formatStopTime, applied to startTime.
            return DateFormat.getTimeInstance(DateFormat.FULL).format(new Date(startTime));
        } catch (Exception e) {
            return "" + startTime;
        }
    }

    private String stopMessage() {
        StringBuffer result = new StringBuffer(stopPrefix);
        result.append(name);
        result.append(" ");
        result.append(formatStopTime());
        return result.toString();
    }
    
    private String startMessage() {
        StringBuffer result = new StringBuffer(startPrefix);
        result.append(name);
        result.append(" ");
        result.append(formatStartTime());
        return result.toString();
    }
    
    private String summaryMessage() {
        // Yields e.g. "Timer load 100 ms", and for runs of 40 and 60 ms appends ", count=2, min=40
        // ms, max=60 ms, avg=50.0".
        StringBuffer result = new StringBuffer(summaryPrefix);
        result.append(name);
        result.append(" ");
        result.append(getTotalTime());
        result.append(messages[4]);
        
        if (count > 1) {
            double average = (double) totalTime / count;
            result.append(messages[0]).append(count).append(messages[3]).append(minTime);
            result.append(messages[2]).append(maxTime).append(messages[1]).append(average);
        }
        return result.toString();
    }
    
    private String childrenMessage(long childTotal) {
        // Yields e.g. "Timer load children total 80 ms".
        StringBuffer result = new StringBuffer(summaryPrefix);
        result.append(name);
        result.append(messages[16]);
        result.append(childTotal);
        result.append(messages[4]);
        return result.toString();
    }

    public int getCount() {
        return count;
    }

    public static final String resetPrefix = "Timer reset: ";
    public static final String startPrefix = "Timer started: ";
    public static final String stopPrefix = "Timer stopped: ";
    public static final String elapsedPrefix = "Timer elapsed: ";
    public static final String queuedPrefix = "Timer queued: ";
    public static final String lapPrefix = "Lap ";
    public static final String groupPrefix = "Timer group: ";
    public static final String countPrefix = "Timer count: ";
    public static final String failedPrefix = "Timer failed: ";
    public static final String summaryPrefix = "Timer ";
    public static final String averagePrefix = "Timer average: ";
    public static final String minimumPrefix = "Timer minimum: ";
    public static final String maximumPrefix = "Timer maximum: ";
    public static final String totalPrefix = "Timer total: ";
    public static final String childrenPrefix = "Timer children: ";
    public static final String registeredPrefix = "Timer registered: ";
    public static final String unregisteredPrefix = "Timer unregistered: ";
    public static final String namePrefix = "Timer name: ";
    /**
     * Shared registry filled by register and getTimer, keyed by name, so a second timer with the
     * same name replaces the first. It is an unsynchronized HashMap, so concurrent callers need
     * their own locking.
     */
    private static final Map timers = new HashMap();
    
    private long startTime;
    private long stopTime;
    private long totalTime;
    private int count;
    private int minTime = Integer.MAX_VALUE;
    private int maxTime;
    private String name;
    private boolean running = false;
    private boolean enabled;
    private int depth;
    private long lastMark;
    /**
     * Children are created lazily by getChild and stay for the life of this timer; reset clears
     * their figures but never removes them.
     */
    private Map children = new HashMap();

    /**
     * Message fragments for log lines and metric names; index 5 is the logger name.
     */
    private static String[] messages = new String[17];

    static {
        messages[0] = ", count=";
        messages[1] = " ms, avg=";
        messages[2] = " ms, max=";
        messages[3] = ", min=";
        messages[4] = " ms";
        messages[5] = "performance";
        messages[6] = ".max";
        messages[7] = "default";
        messages[8] = ".average";
        messages[9] = ".total";
        messages[10] = ".min";
        messages[11] = "timer.";
        messages[12] = ": ";
        messages[13] = " of ";
        messages[14] = ": ";
        messages[15] = "Timer not running, lap: ";
        messages[16] = " children total ";
    }
    
    public String getName() {
        return name;
    }

    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x56;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
