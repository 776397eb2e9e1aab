package com.lanvotro.standalone.common.logging;

import com.lanvotro.standalone.common.util.FeatureFlag;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/** A LogManager that can be reset: the installed LogManager instance is replaced and the retained loggers are
 * carried over to the new one.
 * @see LogManager.  */
public class ResettingLogManager extends LogManager {
    private static IdentityHashMap retainedLoggers;
    private static Logger rootLogger;
    private static final boolean managerPropertySet;




    /** Unless the feature flag is enabled, does nothing when the checked system property is present.
     * Otherwise resets the log manager instance to null and installs a new one.  As well, removes the matching
     * shutdown hooks and adds the retained loggers to the new log manager.
     */
    public static synchronized void resetLogManager () {
        if (FeatureFlag.isEnabled()) {
            // fall-through -- enable log resetting regardless of the managerPropertySet value
        } else if (managerPropertySet) {
            // don't mess with the logging manager instance if the property is set
            return;
        }

        List messages = new ArrayList();

        IdentityHashMap retained = getRetainedLoggers (messages);

        try {
            logManagerField().set(null, null);
        } catch (Exception e) {
            messages.add (strings[18] + e.getClass().getName() + strings[11] + e.getMessage() + ")");
        }
        try {
            clearShutdownHooks();
        } catch (Exception e) {
            messages.add (strings[19] + e.getClass().getName() + strings[11] + e.getMessage() + ")");
        }
        installLogManager(messages);

        // re-install the retained loggers in the new log manager
        synchronized (retained) {
            for (Iterator loggers = retained.values().iterator(); loggers.hasNext();)
                LogManager.getLogManager().addLogger((Logger)loggers.next());
        }

        reportMessages(messages, null, null);
    }


    public synchronized Enumeration getLoggerNames() {
        Enumeration superNames = super.getLoggerNames();
        Vector names = new Vector();
        while (superNames.hasMoreElements())
            names.add(superNames.nextElement());
        // remove the retained loggers
        Map retained = getRetainedLoggers(new ArrayList());
        synchronized (retained) {
            Set retainedNames = retained.keySet();
            for (Iterator nameIt = retainedNames.iterator(); nameIt.hasNext();) {
                String next = ((Logger) nameIt.next()).getName();
                names.remove(next);
            }
        }
        return names.elements();
    }


    public synchronized Enumeration allLoggerNames() {
        return super.getLoggerNames();
    }


    private static void reportMessages(List errorList, Logger logger, Class callerClass) {
        if (errorList != null) {
            for (Iterator msgIt = errorList.iterator(); msgIt.hasNext();) {
                Logger logToUse = null;
                if (callerClass == null)
                    logToUse = LoggingConfig.getErrorLogger();
                if (logToUse == null)
                    logToUse = logger;
                String next = (String)msgIt.next();
                if (logToUse != null) {
                    logToUse.info(strings[7] + next);
                } else {
                    String name = callerClass == null ? strings[6] : strings[9] + callerClass.getName();
                    System.err.println (strings[5] + name + strings[8] + next);
                }
            }
        }
    }


    /** Removes the matching shutdown hooks.
     * @see LogManager  */
    public static void clearShutdownHooks() throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // collect the hooks to remove
        ArrayList hookedObjects = new ArrayList();
        if (com.lanvotro.standalone.common.util.SystemInfo.isJavaVersionAtLeast(1,6,0)) {
            collectHookedObjects(hookedObjects);
        } else {
            collectShutdownHooks(hookedObjects);
        }
        // remove all the hooks
        for (Iterator hookedIterator = hookedObjects.iterator(); hookedIterator.hasNext();)
            Runtime.getRuntime().removeShutdownHook((Thread) hookedIterator.next());
    }




    public static void collectShutdownHooks(ArrayList hookedObjects) throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // read the static collection of registered hooks
        Class shutdownHooks = Class.forName(strings[1]);
        Field hookedField = shutdownHooks.getDeclaredField(strings[3]);
        hookedField.setAccessible(true);
        Collection applicationHooks = (Collection) hookedField.get(null);
        // grab the thread held by each hook
        Iterator hookIt = applicationHooks.iterator();
        while (hookIt.hasNext()) {
            Object hook = hookIt.next();
            Field hookReference = hook.getClass().getDeclaredField(strings[0]);
            hookReference.setAccessible(true);
            Thread hookedThread = (Thread) hookReference.get(hook);
            if (hookedThread.getClass().getName().startsWith(strings[2]))
                hookedObjects.add(hookedThread);
        }
    }




    public static void collectHookedObjects(ArrayList hookedObjects) throws ClassNotFoundException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // read the static map of registered hooks
        Class shutdownHooks = Class.forName(strings[13]);
        Field hookedField = shutdownHooks.getDeclaredField(strings[3]);
        hookedField.setAccessible(true);
        Map applicationHooks = (Map) hookedField.get(null);
        // grab all the hooked objects
        Iterator hookIt = applicationHooks.keySet().iterator();
        while (hookIt.hasNext()) {
            Object hookedObject = hookIt.next();
            if (hookedObject.getClass().getName().startsWith(strings[2]))
                hookedObjects.add(hookedObject);
        }
    }




    private static Field logManagerField() throws NoSuchFieldException {
        Field managerField = LogManager.class.getDeclaredField(strings[12]);
        managerField.setAccessible(true);
        return managerField;
    }




    /**
     * @return Logger instance for the root logger
     */
    private static Logger getRootLogger(List messages) {
        if (rootLogger == null) {
            try {
                Field rootField = findRootLoggerField();
                if (rootField != null)
                    rootLogger = (Logger) rootField.get(LogManager.getLogManager());
                else
                    rootLogger = LogManager.getLogManager().getLogger("");
            } catch (Exception e) {
                messages.add (strings[10] + e.getClass().getName() + strings[11] + e.getMessage() + ")");
            }
        }
        return rootLogger;
    }




    private static Field findRootLoggerField() {
        try {
            Field rootField = LogManager.class.getDeclaredField(strings[4]);
            rootField.setAccessible(true);
            return rootField;
        } catch (NoSuchFieldException | RuntimeException nosuch) {
            return null;
        }
    }






    /**
     * Creates a new LogManager, sets it into the LogManager class and copies the rootLogger to it.  A configured
     * LogManager class is created through its no-arg constructor; otherwise a ResettingLogManager is used.
     */
    private static void installLogManager(List messages) {
        LogManager logManager = null;
        String managerClassName = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if ((managerClassName = com.lanvotro.standalone.common.util.SystemInfo.logManagerClassName) != null) {
            try {
                Class logManagerClass = loader.loadClass(managerClassName);
                logManager = (LogManager) logManagerClass.newInstance();
            } catch (ClassNotFoundException e) {
                messages.add (strings[17] + managerClassName);
            } catch (InstantiationException e) {
                messages.add (strings[15] + managerClassName + strings[11] + e.getMessage() + ")");
            } catch (IllegalAccessException e) {
                messages.add (strings[14] + managerClassName + strings[11] + e.getMessage() + ")");
            }
        }
        if (logManager == null)
            logManager = new ResettingLogManager();

        try {
            logManagerField().set(null, logManager);
            Field rootField = findRootLoggerField();
            if (rootField != null)
                rootField.set(logManager, rootLogger);
        } catch (Exception e) {
            messages.add (strings[16] + e.getClass().getName() + strings[11] + e.getMessage() + ")");
        }
    }




    private static synchronized IdentityHashMap getRetainedLoggers(List messages) {
        if (retainedLoggers == null) {
            retainedLoggers = new IdentityHashMap();
            // add the root and global loggers to list of those to copy
            retainedLoggers.put(Logger.global, Logger.global);
            Logger root = getRootLogger(messages);
            if (root != null)
                retainedLoggers.put(root, root);
        }
        return retainedLoggers;
    }


    /** Returns the named logger and also records it in the retained loggers, so that it is added to the new
     * log manager when the logging manager is reset. */
    public static Logger getRetainedLogger(String name) {
        return registerLogger(name, null);
    }




    /** Like getRetainedLogger, but names the calling class when problems met while registering the logger are
     * reported. */
    static Logger getLoggerFor(String name, Class caller) {
        return registerLogger(name, caller);
    }

    private static Logger registerLogger(String name, Class caller) {
        List errorMessages = new ArrayList();
        Logger logger = Logger.getLogger(name);
        IdentityHashMap retained = getRetainedLoggers(errorMessages);
        synchronized (retained) {
            retained.put(logger, logger);
        }
        if (errorMessages.size() > 0)
            reportMessages(errorMessages, logger, caller);
        return logger;
    }

	private static String[] strings =     {"hook", "java.lang.Shutdown", "java.util.logging.LogManager", "hooks", "rootLogger", "Logging (", "no caller", "Log manager reset: ", "): ", "caller ", "Cannot read root logger: ", " (", "manager", "java.lang.ApplicationShutdownHooks", "Cannot access log manager class ", "Cannot instantiate log manager class ", "Cannot install log manager: ", "Log manager class not found: ", "Cannot clear log manager: ", "Cannot remove shutdown hooks: "};
static {
managerPropertySet = System.getProperty("java.util.logging.manager") != null;

}     private static char[] toXorChars(String str){     char[] chars = str.toCharArray();     if(chars.length<2)chars[0]^=0x0059;     return chars;}private static String fromXorChars(char[] chars){     int k; int i;     for(i=0, k=chars.length;i<k;i++) {         chars[i] ^= (i%5)==0 ? 0x000D : ((i%5)==1 ? 0x004D                           : ((i%5)==2 ? 0x0025 : ((i%5)==3                              ? 0x0052 : 0x0059)));     }     return new String(chars).intern();}
    
}
