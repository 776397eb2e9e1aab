package com.lanvotro.standalone.common.logging;

import com.lanvotro.standalone.common.util.FeatureFlag;
import com.lanvotro.standalone.common.util.FileUtils;
import com.lanvotro.standalone.common.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Internal class to manage working configuration of loggers
 */
public final class LoggingConfig {

   public static final String PRIMARY_LOGGER_NAME = "com.lanvotro";
   public static final String SECONDARY_LOGGER_NAME = "com.lanvotro.standalone";

   public static final String ROOT_LOGGER_NAME = "";
   public static final String ERROR_LOGGER_NAME = "com.lanvotro.error";
   public static final String CONSOLE_LOGGER_NAME = "com.lanvotro.console";
   public static final String LOG_LIMIT_PROPERTY = "lanvotro.log.limit";
   private static final String LEVEL_PROPERTY_PREFIX = "lanvotro.log.level.";
   private static final String FILE_ERROR_MESSAGE = "Cannot open log file";

   public static final String LOG_FILE_NAME = "lanvotro.log";

   private static String[] strings = {
      "No log file has been set",
      "com.lanvotro.",
      "%g",
      ".",
      "com.lanvotro.console.",
      "junit.",
      "com.lanvotro.",
      "com.lanvotro.standalone.common.logging.LoggingConfig",
      "com.lanvotro."
   };

   public static final Level DEFAULT_LEVEL = CustomLevel.INFO;
   public static final Level DEFAULT_CONSOLE_LEVEL = CustomLevel.INFO;

   private static int fileCount = 5;
   private static int fileLimit = SystemInfo.isLogUnlimited ? 0 : 5000000;

   private static String currentLogFile = null;
   private static FileHandler fileHandler = null;
   private static ConsoleHandler consoleHandler = new ConsoleHandler();

   private static final Logger mainLogger =
      ResettingLogManager.getLoggerFor(PRIMARY_LOGGER_NAME,
                                       LoggingConfig.class);
   private static final Logger errorLogger =
      ResettingLogManager.getLoggerFor(ERROR_LOGGER_NAME,
                                       LoggingConfig.class);
   private static final Logger consoleLogger =
      ResettingLogManager.getLoggerFor(CONSOLE_LOGGER_NAME,
                                       LoggingConfig.class);

   private static final boolean debugEnabled = System.getProperty("lanvotro.debug") != null;

   static {
      //the primary logger does not forward to its parent handlers
      mainLogger.setUseParentHandlers(false);
      mainLogger.setLevel(CustomLevel.ALL);

      //The console logger is for pure output of messages, so change the format to
      //use the simple message format.
      consoleLogger.setLevel(CustomLevel.ALL);
      errorLogger.setLevel(CustomLevel.ALL);

      consoleHandler.setLevel(DEFAULT_CONSOLE_LEVEL);
      consoleHandler.setFormatter(new PlainLogFormatter(false, true));

      if (SystemInfo.isEnabled("lanvotro.console.utf8")) {
         try {
            consoleHandler.setEncoding("UTF-8");
         }
         catch (UnsupportedEncodingException e) {
            //ignore
         }
      }

      consoleLogger.addHandler(consoleHandler);

      errorLogger.addHandler(new SevereErrorHandler());

      //when run by JUnit, also print warnings and above of the error logger to the console
      if (isRunByJUnit()) {
         ConsoleHandler handler = new ConsoleHandler();
         handler.setLevel(CustomLevel.WARNING);
         errorLogger.addHandler(handler);
      }

      applyLevelProperties();

      String property = System.getProperty(LOG_LIMIT_PROPERTY);
      if (property != null) {
         try {
            int value = Integer.parseInt(property);
            if (value > -1) {
               fileLimit = value;
            }
         }
         catch (NumberFormatException e) {
            consoleLogger.warning("Invalid log size limit: " +
                                  property + "\n" + fileLimit +
                                  " bytes will be used instead");
         }
      }

      getLoggerOrConsole("quiet").setUseParentHandlers(false);

      if (SystemInfo.hasLogFile) {
         setLogFile(System.getProperty(SystemInfo.logFileKey));
      }
   }

   private static boolean isRunByJUnit() {
      StackTraceElement[] stack = new Exception().getStackTrace();
      if (stack == null) {
         return false;
      }
      for (int i = stack.length - 1; i >= 0; i--) {
         String className = stack[i].getClassName();
         if (className.startsWith(strings[5])) {
            return true;
         }
         if (className.startsWith(strings[6])) {
            return false;
         }
      }
      return false;
   }

   private static void applyLevelProperties() {
      Iterator properties = SystemInfo.keyIterator();
      while (properties.hasNext()) {
         String key = (String) properties.next();
         if (key.startsWith(LEVEL_PROPERTY_PREFIX)) {
            Logger logger =
               ResettingLogManager.getLoggerFor(strings[8] +
                                                key.substring(LEVEL_PROPERTY_PREFIX.length()),
                                                LoggingConfig.class);
            Level level = CustomLevel.parse(SystemInfo.getProperty(key));
            if (level != null) {
               logger.setLevel(level);
            }
         }
      }
   }

   public static void setLogFile(String fileName) {
      setLogFileAppend(fileName, false);
   }

   public static void setLogFileAppend(String fileName, boolean append) {
      setLogFileWithOptions(fileName, false, append);
   }

   public static void setLogFileWithOptions(String fileName, boolean plainFormat, boolean append) {
      fileName = FileUtils.canonicalPath(fileName);
      Level defaultLevel = DEFAULT_LEVEL;
      if (fileHandler != null) {
         //if already writing to the same file, no harm done
         if (currentLogFile != null && currentLogFile.equals(fileName)) {
            return;
         }
         //set the default level to be whatever we were logging before
         defaultLevel = fileHandler.getLevel();

         //shutdown the existing logging to the old file
         closeLogFile();
      }
      //set new file handler
      if (plainFormat) {
         fileHandler = createFileHandlerAppend(mainLogger, fileName, defaultLevel, null, append);
      }
      else {
         fileHandler =
            createFileHandlerAppend(mainLogger, fileName, defaultLevel, strings[2], append);
      }

      if (fileHandler != null) {
         currentLogFile = fileName;
      }
   }

   /**
    * Close any previously set log file.
    */
   public static void closeLogFile() {
      if (fileHandler != null) {
         fileHandler.close();
         mainLogger.removeHandler(fileHandler);
         fileHandler = null;
         currentLogFile = null;
      }
   }

   public static void setLogFile(File destDir) {
      setLogFile(buildLogFileName(destDir));
   }

   /**
    * Sets the level for the handler. Default is "INFO".
    *
    * @param level A level to use.
    */
   public static void setConsoleLevel(Level level) {
      consoleHandler.setLevel(level);
   }

   /**
    * Sets the level for the file handler. Default is currently "INFO".
    *
    * @param level A level to use.
    */
   public static void setFileLevel(Level level) {
      //with the feature flag enabled, do nothing unless debugging is enabled
      if (FeatureFlag.isEnabled() && !debugEnabled) {
         return;
      }

      if (fileHandler != null) {
         fileHandler.setLevel(level);
      }
      else {
         throw new NullPointerException(strings[0]);
      }
   }

   /**
    * Sets the level for the console handler by the name of the level.
    *
    * @param level The name of the level.
    */
   public static void setConsoleLevelByName(String level) {
      Level levelObj = CustomLevel.parse(level);
      if (levelObj != null) {
         consoleHandler.setLevel(levelObj);
      }
   }

   /**
    * Sets the level for the file handler by the name of the level.
    *
    * @param level The name of the level.
    */
   public static void setFileLevelByName(String level) {
      //with the feature flag enabled, do nothing unless debugging is enabled
      if (FeatureFlag.isEnabled() && !debugEnabled) {
         return;
      }

      if (fileHandler != null) {
         Level levelObj = CustomLevel.parse(level);
         if (levelObj != null) {
            fileHandler.setLevel(levelObj);
         }
      }
      else {
         throw new NullPointerException(strings[0]);
      }
   }

   /**
    * Gets the level of the file handler.
    *
    * @return Level
    */
   public static Level getFileLevel() {
      if (fileHandler != null) {
         return fileHandler.getLevel();
      }
      return null;
   }

   /**
    * Gets the level for the console handler.
    *
    * @return Level
    */
   public static Level getConsoleLevel() {
      return consoleHandler.getLevel();
   }

   public static Handler getConsoleHandler() {
      return consoleHandler;
   }

   public static String getLogFileName() {
      return currentLogFile;
   }

   public static Logger getErrorLogger() {
      return errorLogger;
   }

   public static Logger getConsoleLogger() {
      return consoleLogger;
   }

   public static Logger getMainLogger() {
      return mainLogger;
   }

   public static Logger getLogger(String name) {
      Logger logger = findLogger(strings[1] + name);
      if (logger == null) {
         //if the lookup failed, then use the error logger instead
         return errorLogger;
      }
      return logger;
   }

   public static Logger getLoggerOrConsole(String name) {
      Logger logger = findLogger(strings[4] + name);
      if (logger == null) {
         //if the lookup failed, then use the console logger instead
         return consoleLogger;
      }
      return logger;
   }

   private static Logger findLogger(String name) {
      try {
         return ResettingLogManager.getRetainedLogger(name);
      }
      catch (Exception e) {
         //the lookup failed; if there is no log manager, reset it and try once more
         if (LogManager.getLogManager() == null) {
            ResettingLogManager.resetLogManager();
            //check again just to be safe
            try {
               return ResettingLogManager.getRetainedLogger(name);
            }
            catch (Exception e2) {
               //just return null
               return null;
            }
         }
      }
      return null;
   }

   private static FileHandler createFileHandler(Logger logger, String fileName, Level level,
                                                String suffix) {
      return createFileHandlerAppend(logger, fileName, level, suffix, false);
   }

   private static FileHandler createFileHandlerAppend(Logger logger, String fileName, Level level,
                                                      String suffix, boolean append) {
      //with the feature flag enabled, do nothing unless debugging is enabled
      if (FeatureFlag.isEnabled() && !debugEnabled) {
         return null;
      }

      if (level == null) {
         level = DEFAULT_LEVEL;
      }
      FileHandler handler = null;
      try {
         //ensure the parent directory of the log file exists
         File dir = new File(fileName).getParentFile();
         if (dir != null && !dir.exists()) {
            dir.mkdirs();
         }

         if (suffix != null) {
            handler = new FileHandler(fileName + strings[3] + suffix, fileLimit, fileCount, append);
         }
         else {
            handler = new FileHandler(fileName, 0, 1, append);
         }

         handler.setLevel(level);
         handler.setFormatter(new RecordFormatter());
         logger.addHandler(handler);
      }
      catch (IOException e) {
         //Need to trap the case where we can't write to the file. (error)
         consoleLogger.log(Level.SEVERE, FILE_ERROR_MESSAGE, e);
      }
      return handler;
   }

   /**
    * Attach a log file to the specified logger.
    */
   public static void attachFileHandler(Logger logger, File destDir, String logFileName,
                                        Level level, String suffix) {
      String fname = new File(destDir, logFileName).getAbsolutePath();
      createFileHandler(logger, fname, level, suffix);
   }

   /**
    * @see LoggingConfig#attachFileHandler(Logger, File, String, Level, String)
    */
   public static void attachFileHandlerDefault(Logger logger, File destDir, String logFileName,
                                               Level level) {
      attachFileHandler(logger, destDir, logFileName, level, strings[2]);
   }

   private static String buildLogFileName(File destDir) {
      return destDir + File.separator + LOG_FILE_NAME;
   }

   /**
    * Replaces the current console handler with a new one, using the default
    * formatter.
    */
   public static void resetConsoleHandler() {
      consoleLogger.removeHandler(consoleHandler);

      consoleHandler = new ConsoleHandler();
      consoleHandler.setFormatter(new PlainLogFormatter());

      consoleLogger.addHandler(consoleHandler);
   }

   public static OutputStream newLogStream(String name, Level level) {
      return new LoggerOutputStream(getLoggerOrConsole(name), level);
   }

   public static OutputStream newErrorLogStream(String name, Level level) {
      return new LoggerOutputStream(getLogger(name), level);
   }

   /**
    * Removes the console handler from the console logger.
    */
   public static void detachConsoleHandler() {
      consoleLogger.removeHandler(consoleHandler);
   }

   /**
    * Specifies the maximum size, in bytes, for the log; a limit of 0
    * means the file will grow unbounded. If previously set, setting this to zero
    * will have no impact on previous limits already applied to an active file
    * handler.
    * @param maximum the maximum size in bytes
    * @see #setFileCount(int) 
    */
   public static void setFileLimit(int maximum) {
      fileLimit = maximum;
   }

   public static int getFileLimit() {
      return fileLimit;
   }

   /**
    * Sets the max number of files to create; the default value is 5. This only
    * applies to a logger created after calling this -- changes to an active file
    * handler will have no impact.
    * @param count the number of files to create
    * @see #setFileLimit(int)
    */
   public static void setFileCount(int count) {
      fileCount = count;
   }

   public static int getFileCount() {
      return fileCount;
   }

   private static char[] toMaskedChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x34;
      }
      return chars;
   }

   private static String unmask(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 50;
               break;
            case 1:
               key = 65;
               break;
            case 2:
               key = 127;
               break;
            case 3:
               key = 6;
               break;
            default:
               key = 52;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
