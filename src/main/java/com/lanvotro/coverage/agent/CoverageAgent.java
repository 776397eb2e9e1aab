package com.lanvotro.coverage.agent;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.standalone.coverage.CoverageArchive;
import com.lanvotro.standalone.coverage.CoverageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

/**
 * An instrumentation agent that adds coverage instrumentation to Java byte code as classes are loaded.
 * The agent argument is either the name of a runtime properties file or, when enclosed in
 * delimiter characters, a list of class name patterns to include in coverage.  Includes given
 * this way override any includes from the runtime properties file.
 *
 * Control is initiated async over a udp port.  By default, the port is defined by DEFAULT_CONTROL_PORT
 */
public class CoverageAgent implements NoObfuscation {

    private static String[] strings;
    static {
        String[] ss = new String[15];
        ss[0] = "Cannot open UDP control port ";
        ss[1] = "agent.properties";
        ss[2] = "unknown-host";
        ss[3] = "%s-%s-%s-%tY%<tm%<td-%<tH%<tM%<tS-%<tL.zcov";
        ss[4] = "agent.version";
        ss[5] = "default";
        ss[6] = "lanvotro.coverage.mode";
        ss[7] = " is a file, not a directory";
        ss[8] = "Coverage output path ";
        ss[9] = "Cannot create coverage output directory ";
        ss[10] = "Coverage runtime properties file not found: ";
        ss[11] = "user.home";
        ss[12] = "RESET";
        ss[13] = "SAVE";
        ss[14] = "SHUTDOWN";
        strings = ss;
        DEFAULT_PROPS_FILENAME =
                new File(System.getProperty(strings[11]), "lanvotro-coverage.properties").getAbsolutePath();
    }

    private static final String DEFAULT_PROPS_FILENAME;

    /**
     * Property names for the remaining coverage properties
     */
    private static final String INCLUDES = "includes";
    private static final String EXCLUDES = "excludes";
    private static final String COVERAGE_DIR = "coverage.dir";
    private static final String ZCOV_BASE_NAME = "zcov.basename";
    private static final String PERIODIC_DUMP = "periodic.dump";
    private static final String RESET_ON_PERIODIC_DUMP = "reset.on.periodic.dump";
    private static final String CONTROL_PORT = "control.port";

    public static final int DEFAULT_CONTROL_PORT = 8180;


    /**
     * Default values for the runtime properties.  These are used as the
     * parent for the specified props file properties.  Includes and excludes
     * default to the empty string.
     */
    private static final Properties DEFAULT_PROPERTIES;
    static {
        DEFAULT_PROPERTIES = new Properties();
        DEFAULT_PROPERTIES.setProperty(INCLUDES, "");
        DEFAULT_PROPERTIES.setProperty(EXCLUDES, "");
        DEFAULT_PROPERTIES.setProperty(COVERAGE_DIR,
                new File(System.getProperty(strings[11]), "lanvotro-coverage").getAbsolutePath());
        DEFAULT_PROPERTIES.setProperty(ZCOV_BASE_NAME, "coverage");
        DEFAULT_PROPERTIES.setProperty(CONTROL_PORT, Integer.toString(DEFAULT_CONTROL_PORT));
    }

    /**
     * The runtime configuration properties for the bootstrapper. These are
     * populated in {@link #premain(String, java.lang.instrument.Instrumentation)}
     */
    public static Properties runtimeProps = new Properties(DEFAULT_PROPERTIES);

    /**
     * Called by the JVM to provide the instrumentation callback when the agent
     * is executed at VM start up. See the {@link java.lang.instrument} package
     * description for more information.
     *
     * @param agentArgs       the agent argument string
     * @param instrumentation the {@link Instrumentation} interface to the JVM.
     */
    public static void premain(final String agentArgs, final Instrumentation instrumentation) {

        String propsFilename = null;
        String includesVal = null;
        if (agentArgs != null) {
            // trim of any whitespace
            final String trimmedArgs = agentArgs.trim();
            if (trimmedArgs.length() > 0) {
                if (trimmedArgs.startsWith("[") && trimmedArgs.endsWith("]")) {
                    includesVal = trimmedArgs.substring(1, trimmedArgs.length() - 1).trim();
                }
                else {
                    propsFilename = trimmedArgs;
                }
            }
        }

        // add any runtime properties contained in the specified runtime properties file
        if (propsFilename != null) {
            addPropsFromFile(propsFilename, true);
        }
        else {
            // look for default properties file in default locations
            addPropsFromFile(DEFAULT_PROPS_FILENAME, false);
        }

        // did the user specify includes as an option? then this overrrides what may have been
        // specified in the props file.
        if (includesVal != null) {
            runtimeProps.setProperty(INCLUDES, includesVal);
        }

        final String excludes = runtimeProps.getProperty(EXCLUDES);
        final String includes = runtimeProps.getProperty(INCLUDES);

        // make sure that the output directory exists
        File outdir = new File(runtimeProps.getProperty(COVERAGE_DIR));
        if (!outdir.exists() && !outdir.mkdirs()) {
            throw new RuntimeException(strings[9] + outdir.getAbsolutePath());
        }
        if (outdir.isFile()) {
            throw new IllegalArgumentException(strings[8] + outdir.getAbsolutePath() + strings[7]);
        }

        instrumentation.addTransformer(new CoverageTransformer(includes, excludes, outdir));

        // hook up shutdown handler for saving coverage
        Runtime.getRuntime().addShutdownHook(new ShutdownDumpHook());

        //schedule periodic dumping of coverage data
        try {
            final int periodicTime = Integer.parseInt(runtimeProps.getProperty(PERIODIC_DUMP));
            if (periodicTime > 0) {
                schedulePeriodicDumps(periodicTime);
            }
        }
        catch (NumberFormatException e) {
            //ignore
        }

        try {
            final int port = Integer.parseInt(runtimeProps.getProperty(CONTROL_PORT));
            if (port > 0) {
                startListening(port);
            }
        }
        catch (NumberFormatException e) {
            //ignore
        }
    }

    private static void startListening(final int port) {
        DatagramSocket dgramSocket;
        try {
            dgramSocket = new DatagramSocket(port);
        }
        catch (SocketException e) {
            throw new RuntimeException(strings[0] + port, e);
        }
        final Thread t = new SocketListener(dgramSocket);
        t.setDaemon(true);
        t.start();
    }

    static void processCmd(final String cmd) {
        if (strings[13].equals(cmd.toUpperCase())) {
            runInNonDaemonThread(new SaveCoverageCommand(), false);
        }
        else if (strings[12].equals(cmd.toUpperCase())) {
            runInNonDaemonThread(new ResetCoverageCommand(), false);
        }
        else if (strings[14].equals(cmd.toUpperCase())) {
            runInNonDaemonThread(new ShutdownCommand(), false);
        }
    }

    static void runInNonDaemonThread(final Runnable r, boolean block) {
        final Thread t = new NonDaemonThread(r);
        t.setDaemon(false);
        t.start();
        if (block) {
            try {
                t.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static void schedulePeriodicDumps(final int periodicTime) {
        final PeriodicDumpTimerTask dumpTask = new PeriodicDumpTimerTask();
        final Timer timer = new Timer(true);
        //we always need a 30 second delay
        final int delay = 30 * 1000;

        //we won't allow less than 30 seconds delay between dumps...
        final int period = Math.max(30, periodicTime) * 1000;
        timer.schedule(dumpTask, delay, period);
    }

    /**
     * Loads the specified props file into the runtime properties.  The
     * specified properties file path is attempted to be treated as an absolue path.
     * If this fails, attempts to look in a base directory taken from a system property.
     *
     * @param propsFilenameIn The properties file to load.
     * @param required        {@code true} if the properties file is required.
     */
    private static void addPropsFromFile(String propsFilenameIn, final boolean required) {
        // first load the specified properties from the file
        final Properties fileProps = new Properties();
        File f = new File(propsFilenameIn);

        // if the filename is not an absolute path, then try reading the file as relative
        // to the base directory system property
        if (!f.exists() && !f.isAbsolute()) {
            f = new File(System.getProperty(CoverageAgent.strings[11]), propsFilenameIn);
        }
        if (f.exists()) {
            try {
                final InputStream in = new BufferedInputStream(new FileInputStream(f));
                try {
                    fileProps.load(in);
                } finally {
                    in.close();
                }
                //overrides the defaults
                runtimeProps.putAll(fileProps);
            }
            catch (IOException e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e);
            }
        } else if (required) {
            throw new IllegalArgumentException(strings[10] + propsFilenameIn);
        }
    }

    private static String runtimePropsToStr() {
        final StringBuilder sb = new StringBuilder("{");
        for (final Iterator itr = runtimeProps.entrySet().iterator(); itr.hasNext();) {
            final Map.Entry entry = (Map.Entry)itr.next();
            sb.append(entry.getKey());
            sb.append('[');
            sb.append(entry.getValue());
            sb.append(']');
            if (itr.hasNext()) {
                sb.append(';');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public synchronized static void saveCoverage() {
        try {
            final Properties coverageProps = new Properties();
            coverageProps.setProperty(strings[1], runtimePropsToStr());
            final Package agentPackage = CoverageAgent.class.getPackage();
            final String implVersion = agentPackage.getImplementationVersion();
            if (implVersion != null) {
                coverageProps.setProperty(strings[4], implVersion);
            }

            //Create the archive object that is to be written to disk.
            final CoverageArchive coverageArchive = new CoverageArchive(CoverageManager
                    .getCoverageSnapshot(), coverageProps);

            //get config and dir information
            final String mode = System.getProperty(strings[6], strings[5]) ;
            String hostname;
            try {
                hostname = java.net.InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e) {
                hostname = strings[2];
            }
            String name = String.format(strings[3],
                    runtimeProps.getProperty(ZCOV_BASE_NAME), mode, hostname, new Date());
            final File coverageFile = new File(runtimeProps.getProperty(COVERAGE_DIR), name);
            CoverageArchive.write(coverageArchive, coverageFile);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized static void resetCoverage() {
        CoverageManager.clearCounters();
    }

    private static char[] toXorChars(String s) {
        char[] retval;
        char xorOrder[] = s.toCharArray();
        int    xorOffset = 0;

        // Strings shorter than 2 characters get an extra mask on their first character
        if (xorOrder.length < 2) {
            xorOffset = 'f';
        }

        xorOrder[0] ^= xorOffset;
        retval = xorOrder;

        return retval;
    }

    private static String xorDecode(char[] xorString) {
        char xorInt = 0;
        for (int i = 0, iMax = xorString.length; i < iMax; i++) {
            switch (i % 5) {
                case 0:
                    xorInt = '6';
                    break;
                case 1:
                    xorInt = '\u0002';
                    break;
                case 2:
                    xorInt = '9';
                    break;
                case 3:
                    xorInt = 'r';
                    break;
                default:
                    xorInt = 'f';
                    break;
            }

            xorString[i] ^= xorInt;
        }
        return new String(xorString).intern();
    }
}
