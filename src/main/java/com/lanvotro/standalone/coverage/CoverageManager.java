/*
 * Keeps one int[] of probe counters per class name in a shared static map, fills it through
 * increment from instrumented code, and moves it to and from per-class coverage files in the
 * coverage directory. Instrumented code gets its array from registerClass, and increment bumps one
 * slot at a time. Snapshot, restore, reset and dump methods work on the live arrays in memory.
 * Save and read paths wrap them in ClassCoverage objects and check file timestamps before trusting
 * or writing disk data. In washer mode each increment also consults a per-thread kill state, which
 * lets stopThread abort a chosen thread with CoverageAbort the next time it hits a probe.
 */
package com.lanvotro.standalone.coverage;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.asm.ClassVisitorDelegate;
import com.lanvotro.standalone.common.asm.SerialVersionUidAdder;
import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.util.FileUtils;
import com.lanvotro.standalone.common.util.IdentityWeakMap;
import com.lanvotro.standalone.common.util.NamedMap;
import com.lanvotro.standalone.common.util.NamedOption;
import com.lanvotro.standalone.common.util.StringHelper;
import com.lanvotro.standalone.common.util.SystemInfo;
import com.lanvotro.standalone.common.util.ThrowableUtils;
import com.lanvotro.standalone.coverage.analysis.ClassInfoRegistry;
import com.lanvotro.standalone.security.AgPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class CoverageManager implements NoObfuscation {

    /**
     * When true, saveCoverage logs a per-method percentage for each class it writes, through
     * logCoverage.
     */
    public static boolean LOG_COVERAGE = false;

    public static final NamedOption COVERAGE_PERCENTAGE_TITLE = 
        new NamedOption("coverage.percent");
    
    /**
     * Class name to its live counter array; most methods that touch it hold the CoverageManager
     * class lock. The arrays are changed in place and never swapped, so references handed out stay
     * valid.
     */
    final static Map classNameToCounters = new HashMap();
    private static boolean washerMode = false;
    private static volatile boolean enabled = true;
    /**
     * The three sentinel objects below are compared by identity as kill states: KILL_REQUESTED,
     * then KILLED after the first abort, then REKILLED after the second.
     */
    private final static Object KILL_REQUESTED = new Object();
    private final static Object KILLED = new Object();
    private final static Object REKILLED = new Object();
    


    /**
     * Does nothing unless SystemInfo.isDumpInstrumented is set; otherwise it passes the class name
     * and bytes to an InstrumentedClassWriter run through AgPolicy.doPrivilegedAction.
     */
    static public void writeClassFille(String cl, byte[] b) {
        if (SystemInfo.isDumpInstrumented) {
            AgPolicy.doPrivilegedAction(new InstrumentedClassWriter(cl, b));
        }
    }

    private CoverageManager() {
    }
    
    /**
     * Set washerMode to true if we are analyzing classes as opposed to 
     * generating data for coverage merging.
     */
    public static void setWasherMode(boolean inWasherMode) {
        washerMode = inWasherMode;
    }
    
    public static boolean isWasherMode() {
        return washerMode;
    }

    /**
     * Array creation is delegated to ProbeArrayProvider through AgPolicy.doPrivilegedAction, and
     * the result is cast to int[]; the class lock serializes concurrent registrations.
     */
    public static synchronized int[] registerClass(String className,
            int probeCount) {
        return ((int[]) AgPolicy.doPrivilegedAction(new ProbeArrayProvider(
                className, probeCount)));
    }

    /**
     * Each array is cloned, so later increments do not change the snapshot. The key objects are
     * shared with the live map.
     */
    public static synchronized Map getCoverageSnapshot() {
        Map result = new HashMap();
        for (Iterator iter = classNameToCounters.entrySet().iterator(); iter
                .hasNext();) {
            Map.Entry e = (Map.Entry) iter.next();
            result.put(e.getKey(), ((int[]) e.getValue()).clone());
        }
        return result;
    }

    /**
     * Values are copied into the registered arrays rather than replacing them, so any holder of an
     * array from getCounters sees the restored counts. Entries for unregistered classes, or whose
     * length differs, are skipped silently.
     */
    public static synchronized void restoreCoverageSnapshot(Map snapshot) {
        for (Iterator iter = snapshot.entrySet().iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry) iter.next();
            String className = (String) e.getKey();
            int[] in = (int[]) e.getValue();
            int[] out = (int[]) classNameToCounters.get(className);
            if ((out != null) && (out.length == in.length)) {
                System.arraycopy(in, 0, out, 0, in.length);
            }
        }
    }

    public static synchronized Set getRegisteredClasses() {
        // Returns the key view of the live HashMap, so it changes as classes are registered or
        // unregistered.
        return classNameToCounters.keySet();
    }

    /**
     * Get the ClassCoverage object with the data loaded from disk. Returns
     * non-null only if class counters have been registered, or if something on
     * disk matches the given name, coining it as a "class name" parameter, and
     * readExisting flag is set to true.
     * 
     * @param className
     * @param readExisting
     *            If the flag is set to true, will look on disk for a class name
     *            match.
     */
    public static ClassCoverage getCoverage(String className,
            boolean readExisting) throws IOException {
        return CoverageManager.getCoverage(className, getCoverageDir(),
                readExisting);
    }

    /**
     * Registered classes get a cached ClassCoverage, built and read on first use, then refreshed
     * from the live counters on every call. Unregistered classes are only read from disk when
     * readExisting is set, and only if the file is not older than the master timestamp. For
     * example, a file modified at 1000 ms is rejected when getLastModified() returns 1001 ms.
     */
    public static synchronized ClassCoverage getCoverage(String className, File coverageDir,
            boolean readExisting) throws IOException {
        int[] counters;
        synchronized (CoverageManager.class) {
            counters = (int[]) classNameToCounters.get(className);
        }
        if (counters != null) {
            ClassCoverage coverage = (ClassCoverage) classNameToClassCoverage
                    .get(className);
            if (coverage == null) {
                coverage = new ClassCoverage(className, coverageDir);
                coverage.read();
                classNameToClassCoverage.put(className, coverage);
            }
            coverage.updateReached(counters);
            return coverage;
        }
        if (readExisting) {
            ClassCoverage coverage = new ClassCoverage(className, coverageDir);
            File coverageFile = coverage.locateCoverageFile();
            // Only use existing coverage if it is not older than the
            // recorded timestamp
            if (coverageFile.exists()
                    && (coverageFile.lastModified() >= getLastModified())) {
                coverage.read();
                classNameToClassCoverage.put(className, coverage);
                return coverage;
            }
            return null;
        }
        return null;
    }
    
    /**
     * Falls back in order: the registered array, then counters read from the class's coverage
     * file, then a new zeroed array of length probes if reading throws IOException. The disk and
     * zeroed arrays are not put in the map.
     */
    protected static int[] getCounters(String className, int probes) {
        int[] counters;
        synchronized (CoverageManager.class) {
            counters = (int[]) classNameToCounters.get(className);
        }
        if (counters != null) {
            return counters;
        }
        else {
            // Check if class has a counters file
            ClassCoverage coverage = 
                new ClassCoverage(className, getCoverageDir());
            try {
                coverage.read();
                return coverage.getCounters();
            }
            catch (IOException e) {
                // Couldn't read the file
                return new int[probes];
            }
        }
    }

    public static synchronized int[] getCounters(String className) {
        return (int[]) classNameToCounters.get(className);
    }

    public static synchronized void saveAllCoverage(boolean accumulateOnDisk,
            File outputDir) {
        logMessage(stringTable[22]
                + classNameToCounters.keySet().size() + stringTable[24]);
        // For a replacing save, setLastModified runs before any class is written. getCoverage
        // later accepts a file only if its lastModified is not older than getLastModified().
        if (!accumulateOnDisk) {
            setLastModified();
        }
        for (Iterator i = classNameToCounters.keySet().iterator(); i.hasNext();) {
            String className = (String) i.next();
            try {
                // A failing class does not stop the loop. An IOException deletes that class's data
                // files under outputDir, and an IllegalStateException from saveCoverage is only
                // logged.
                saveCoverage(className, accumulateOnDisk);
            }
            catch (IOException e) {
                logMessage(stringTable[23] + e.getMessage());
                LoggingConfig.getErrorLogger().warning(
                        ThrowableUtils.toStackTraceString(e));
                ClassCoverage coverage = new ClassCoverage(className, outputDir);
                coverage.deleteAllDataFiles();
            }
            catch (IllegalStateException ee) {
                LoggingConfig.getErrorLogger().warning(ThrowableUtils.toStackTraceString(ee));
                logMessage(stringTable[21]
                        + ee.getMessage());
            }
        }
    }

    /**
     * Returns false without writing when the class has no counters or canWrite reports changed
     * class files. Otherwise it reads the existing file first, so accumulateOnDisk adds the live
     * counts to what is on disk instead of replacing it.
     */
    public static boolean saveCoverage(String className,
            boolean accumulateOnDisk) throws IOException {
        int[] counters = (int[]) classNameToCounters.get(className);
        if (counters == null) {
            logMessage(stringTable[7] + className);
            return false;
        }
        if (!canWrite()) {
            LoggingConfig.getLogger(stringTable[14])
                    .warning(
                            stringTable[13]
                                    + lastModifiedTime + stringTable[9]);
            logMessage(stringTable[16] + className
                    + stringTable[15]);
            return false;
        }
        ClassCoverage coverage = new ClassCoverage(className, getCoverageDir());
        coverage.read();
        try {
            if (accumulateOnDisk) {
                coverage.addToReached(counters);
            }
            else {
                coverage.updateReached(counters);
            }
            // Used for debugging purposes to evaluate the level of coverage per
            // method
            logCoverage(coverage);
            coverage.write();
            int[] totals = coverage.getTotalCoverage();
            logMessage(stringTable[17] + (accumulateOnDisk ? stringTable[12] : stringTable[11])
                    + stringTable[8] + className + stringTable[6] + totals[1] + "/"
                    + totals[0] + "");
            // Records the reached percentage rounded to a whole number, or 0 when there is nothing
            // to reach. For example, totals of 9 probes with 7 reached give round(700 / 9.0) = 78.
            NamedMap.record(COVERAGE_PERCENTAGE_TITLE, totals[0] == 0 ? ""
                    + 0 : ""
                    + (Math.round((float) totals[1] * 100 / totals[0])));
            return true;
        }
        catch (IllegalArgumentException e) {
            logMessage(stringTable[10]
                    + e.getMessage());
            LoggingConfig.getErrorLogger().severe(
                    ThrowableUtils.toStackTraceString(e));
            // TODO: the coverage file needs to be deleted and the user notified
            throw new IllegalStateException();
        }
    }

    private static void logCoverage(ClassCoverage coverage) {
        if (LOG_COVERAGE) {
            String[] methodNames = coverage.getMethodNames();
            for (int i = 0; i < methodNames.length; i++) {
                // Method names are joined to the class name with dots turned into slashes, so
                // MethodSignature.parse sees a full internal-form signature.
                MethodSignature sig = MethodSignature
                        .parse(coverage.getClassName().replace('.', '/') + "."
                                + methodNames[i]);
                String methodName = sig.getErasedDeclaration();
                int[] totals = coverage.getTotalMethodCoverage(i);
                int percent = (totals[1] * 100) / totals[0];
                LoggingConfig.getErrorLogger().info(
                        stringTable[19] + methodName + stringTable[18] + percent + "%");
            }
        }
    }

    /**
     * Zeroes every slot in place, leaving registrations and any handed-out array references
     * intact.
     */
    public static synchronized void resetAllCoverage() {
        for (Iterator i = classNameToCounters.values().iterator(); i.hasNext();) {
            int[] counters = (int[]) i.next();
            for (int j = 0, l = counters.length; j < l; j++) {
                counters[j] = 0;
            }
        }
    }

    public static synchronized void clearCounters() {
        for (Iterator i = classNameToCounters.values().iterator(); i.hasNext();) {
            int[] counters = (int[]) i.next();
            Arrays.fill(counters, 0);
        }
    }

    /**
     * Drops all registrations; arrays already handed out keep working but are no longer saved,
     * dumped or reset.
     */
    public static synchronized void forgetEverything() {
        classNameToCounters.clear();
    }

    public static synchronized void unregister(String className) {
        className = className.replace('/', '.');
        logMessage(stringTable[25] + className);
        classNameToCounters.remove(className);
        classNameToClassCoverage.remove(className);
    }

    /**
     * Writes each class name on its own line, followed by one line per counter prefixed with
     * stringTable[2]. The stream is not flushed or closed here.
     */
    public static synchronized void dumpCoverage(OutputStream os) {
        PrintStream ps = new PrintStream(os);
        for (Iterator i = classNameToCounters.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            ps.println(name);
            int[] c = (int[]) e.getValue();
            for (int j = 0, m = c.length; j < m; j++) {
                ps.println(stringTable[2] + c[j]);
            }
        }
    }

    public static File getCoverageDir() {
        return coverageDir;
    }

    /**
     * Rejects null with NullPointerException, and returns without logging when the directory
     * equals the current one.
     */
    public static void setCoverageDir(File coverageDir) {
        if (coverageDir == null) {
            throw new NullPointerException();
        }
        if (coverageDir.equals(CoverageManager.coverageDir)) {
            return;
        }
        logMessage(stringTable[29] + coverageDir);
        CoverageManager.coverageDir = coverageDir;
    }

    public static File getInstrumentedClassDir() {
        return instrumentedClassDir;
    }

    public static void setInstrumentedClassDir(File classDir) {
        if (classDir == null) {
            throw new NullPointerException();
        }
        if (classDir.equals(CoverageManager.instrumentedClassDir)) {
            return;
        }
        logMessage(stringTable[26] + classDir);
        instrumentedClassDir = classDir;
    }
    
    /**
     * Logs only when the system property named by stringTable[28] holds a file path. The file is
     * opened in append mode and closed on each call. The prefix is the first three characters of
     * the class name, "com". Any failure prints a notice to System.out instead of throwing.
     */
    static void logMessage(String s) {
        String logFile = System.getProperty(stringTable[28]);
        if (logFile != null) {
            try {
                PrintStream ps = new PrintStream(new FileOutputStream(logFile,
                        true));
                String name = CoverageManager.class.getName();
                ps.print(name.substring(0,3));
                ps.print(' ');
                ps.println(s);
                ps.flush();
                ps.close();
            }
            catch (Throwable t) {
                if (!logErrorAnnounced) {
                    logErrorAnnounced = true;
                }
                System.out.println(stringTable[27] + logFile);
            }
        }
    }

    static void logException(Throwable t) {
        String message = ThrowableUtils.toStackTraceString(t);
        logMessage(message);
    }

    public static void clearCoverage(String className) throws IOException {
        ClassCoverage coverage = new ClassCoverage(className, getCoverageDir());
        coverage.read();
        coverage.clearReached();
        coverage.write();
    }

    /**
     * Keeps going past failures so every class is attempted, then throws a single IOException with
     * a generic message if any failed. The individual causes are only logged.
     */
    public static void clearCoverage(Collection classes) throws IOException {
        IOException failure = null;
        for (Iterator i = classes.iterator(); i.hasNext();) {
            String className = (String) i.next();
            try {
                clearCoverage(className);
            }
            catch (IOException ce) {
                LoggingConfig.getErrorLogger().warning(
                        ThrowableUtils.toStackTraceString(ce));
                logException(ce);
                failure = ce;
            }
        }
        if (failure != null) {
            throw new IOException(stringTable[0]);
        }
    }

    // public API for removing all coverage files; deletes every file the
    // filter finds under the coverage directory
    public static void removeAllCoverage() {
        // When the coverage directory does not exist, nothing happens. The boolean results of
        // delete are ignored, so files that cannot be removed are left without notice.
        if (coverageDir.exists()) {
            SuffixFileFilter filter = new SuffixFileFilter();
            File[] coverageFiles = FileUtils.listFiles(coverageDir, filter,
                    true);
            for (int i = 0; i < coverageFiles.length; i++) {
                coverageFiles[i].delete();
            }
        }
    }

    // public API for removing coverage files that belong to a given class
    public static void removeCoverage(String className) {
        ClassCoverage coverage = new ClassCoverage(className, getCoverageDir());
        File coverageFile = coverage.locateCoverageFile();
        coverageFile.delete();
    }
    
    // Requests that the given thread be killed the next time it checks
    // its kill state
    public static synchronized void stopThread(Thread thread) {
        // Resetting lastThread forces the next killUnneededThread call, from any thread, to look
        // the state up again instead of taking the cached fast path.
        synchronized (threadToKillState) {
            threadToKillState.put(thread, KILL_REQUESTED);
            lastThread = null;
        }
    }

    public static void allowThread(Thread thread) {
        synchronized (threadToKillState) {
            threadToKillState.remove(thread);
            lastThread = null;
        }
    }

    // Called on each counter increment while in washer mode
    public static boolean killUnneededThread() {
        // A thread equal to lastThread returns false at once without a lookup. Only a new thread,
        // or a reset by stopThread or allowThread, reaches the map. A true result means "skip this
        // increment". It is returned only for a thread that has a kill state while it is inside a
        // static initializer; otherwise a killed thread gets CoverageAbort.
        boolean clinitKill = false;
        Thread currentThread = Thread.currentThread();
        if (currentThread != lastThread) {
            synchronized (threadToKillState) {
                lastThread = currentThread;
                Object killState = threadToKillState.get(currentThread);
                if (killState == null) {
                    return false;
                }
                // No killing in <clinit> (regardless of kill state)
                synchronized (threadInClinit) {
                    if (threadInClinit.get(currentThread) != null) {
                        clinitKill = true;
                    }
                }
                if (clinitKill) {
                    return true;
                }
                else if (killState == REKILLED) {
                    // Third and later aborts throw without logging and leave the state at
                    // REKILLED.
                    throw new CoverageAbort();
                }
                else if (killState == KILLED) {
                    // Re-kill, mapped to REKILLED
                    threadToKillState.put(currentThread, REKILLED);
                    CoverageAbort abort = new CoverageAbort();
                    LoggingConfig.getLogger(stringTable[4])
                            .log(
                                    CustomLevel.INFO,
                                    stringTable[3]
                                            + currentThread);
                    throw abort;
                }
                else if (killState == KILL_REQUESTED) {
                    // Our first kill, mapped to KILLED
                    threadToKillState.put(currentThread, KILLED);
                    CoverageAbort abort = new CoverageAbort();
                    LoggingConfig.getLogger(stringTable[4])
                            .log(
                                    CustomLevel.INFO,
                                    stringTable[5]
                                            + currentThread);
                    throw abort;
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }

    public static void enterClinit(Thread currentThread) {
        synchronized (threadInClinit) {
            // Only presence in the map is checked by killUnneededThread; the stored time is not
            // read here.
            threadInClinit.put(currentThread, new Long(System
                    .currentTimeMillis()));
        }
    }

    public static void exitClinit(Thread currentThread) {
        synchronized (threadInClinit) {
            threadInClinit.remove(currentThread);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * Does nothing while disabled. In washer mode, killUnneededThread may throw CoverageAbort
     * before the count changes.
     */
    public static void increment(int[] ctrs, int idx) {
        if (enabled) {
            if (washerMode) {
                if (killUnneededThread()) {
                    return;
                }
            }
            // increment the touch count, leaving it unchanged on overflow
            int next = ctrs[idx] + 1;
            // At Integer.MAX_VALUE, next wraps to Integer.MIN_VALUE, fails the > 0 test, and the
            // slot stays at MAX_VALUE instead of turning negative.
            if (next > 0) {
                ctrs[idx] = next;
            }
        }
    }

    /**
     * Cache of ClassCoverage objects per registered class name, used by getCoverage and cleared
     * per class by unregister.
     */
    final private static Map classNameToClassCoverage = new HashMap();
    /**
     * Thread to kill state; IdentityWeakMap keys compare threads by identity. Guarded by locking
     * the map itself.
     */
    final private static Map threadToKillState = new IdentityWeakMap();
    /**
     * Last thread that passed the kill check, used as a lock-free fast path in killUnneededThread.
     */
    private static Thread lastThread = null;
    final private static Map threadInClinit = new IdentityWeakMap();

    private static File instrumentedClassDir;
    private static File coverageDir;

    private static boolean logErrorAnnounced;

    private static File lastModifiedFile = null;
    /**
     * Stays -1 until setLastTimestamp is called; canWrite compares it against lastModifiedFile.
     */
    private static long lastModifiedTime = -1;


    public static long getLastModified(File coverageDir) {
        // The master timestamp is the modification time of the file named by stringTable[1] inside
        // the given directory. File.lastModified returns 0 when that file is absent.
        return new File(coverageDir, stringTable[1]).lastModified();
    }

    public static long getLastModified() {
        return getLastModified(coverageDir);
    }

    public static void setLastModified() {
        AgPolicy.doPrivilegedAction(new CreateOrTouchFileAction());
    }

    public static void recordStartTime(File existingFile, long startTime) {
        AgPolicy.doPrivilegedAction(new TimestampFileAction(existingFile,
                startTime));
    }

    static void setCoverageFile(File f) {
        lastModifiedFile = f;
    }

    static void setLastTimestamp(long t) {
        lastModifiedTime = t;
    }

    /**
     * Compares whole seconds. A recorded 1500 ms against a current 1999 ms gives 1 and 1, so
     * writing is allowed; 2000 ms gives 2 and blocks it. With no file set, writing is always
     * allowed.
     */
    public static boolean canWrite() {
        // If the jars are modified while we are running coverage
        // we should not write coverage information to the disk
        if (lastModifiedFile != null) {
            long newLastModifiedTime = lastModifiedFile.lastModified();
            if ((newLastModifiedTime / 1000) != (lastModifiedTime / 1000)) {
                return false;
            }
        }
        return true;
    }

    public static List createInstrumenterChain(ClassInfoRegistry registry,
            ClassCoverage coverage, Logger logger) {
        // Order matters: each element is set as the visitor of the one before it. The returned
        // list's first element is the entry point, and the last element's visitor is not set here.
        List instrumenters = new ArrayList();
        instrumenters.add(new CoverageClassVisitor(coverage, logger));
        instrumenters.add(new SerialVersionUidAdder());
        instrumenters.add(new CoverageClassVisitor2(coverage, registry
                .getClassInfo(coverage.getClassName())));
        instrumenters.add(new CoverageFieldInjector(coverage));
        ClassVisitorDelegate last = null;
        for (Iterator i = instrumenters.iterator(); i.hasNext();) {
            ClassVisitorDelegate instrumenter = (ClassVisitorDelegate) i
                    .next();
            if (last != null) {
                last.setVisitor(instrumenter);
            }
            last = instrumenter;
        }
        return instrumenters;
    }


    // Decodes a table string by XOR with a repeating five-value key
    private static String decodeString(char[] chars) {
        // Changes the passed array in place, then returns an interned String built from it.
        for (int i = 0, x, l = chars.length; l > i; ++i)
            chars[i] = (char) (chars[i] ^
            (((x = (i % 5)) == 0) ? 0x3b :
            ((x == 1 ) ? 0x0b :
            ((x == 2 ) ? 0x28 :
            ((x == 3 ) ? 0x27 : 0x58 ))) ));
        return new String(chars).intern();
    }                                                            

    // Converts a table string to chars for decodeString; strings shorter
    // than two characters get their first char XORed once more
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (2 > chars.length)
            chars[0] = (char) (chars[0] ^ 0x58);
        return chars;
    }

    /**
     * Callers index these messages by position, so inserting or reordering entries changes the
     * text every call site prints.
     */
    private static String[] stringTable = new String[] {
            // 0
            "Could not clear the coverage of some classes",
            // 1
            "-master-.acov",
            // 2
            "\t",
            // 3
            "Killing thread again: ",
            // 4
            "coverage",
            // 5
            "Killing thread: ",
            // 6
            ": ",
            // 7
            "No counters registered for class ",
            // 8
            " coverage of ",
            // 9
            "); not saving coverage",
            // 10
            "Incompatible coverage data: ",
            // 11
            "replaced",
            // 12
            "accumulated",
            // 13
            "Class files changed since coverage started (timestamp ",
            // 14
            "coverage",
            // 15
            ": class files changed",
            // 16
            "Not saving coverage of ",
            // 17
            "Saved ",
            // 18
            ": ",
            // 19
            "Coverage of ",
            // 20
            "com.lanvotro.standalone.coverage.CoverageManager",
            // 21
            "Could not save coverage: ",
            // 22
            "Saving coverage of ",
            // 23
            "Error saving coverage: ",
            // 24
            " classes",
            // 25
            "Unregistering class ",
            // 26
            "Instrumented class directory: ",
            // 27
            "Cannot write coverage log file ",
            // 28
            "lanvotro.coverage.log",
            // 29
            "Coverage directory: ",
            };
}
