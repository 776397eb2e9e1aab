/*
 * Exposes JVM system properties through a snapshot cloned once at class load, with typed readers
 * that fall back to defaults when a key is absent or unparsable. Many static fields below are
 * computed from that snapshot during class initialization, in declaration order, so the
 * lookupTable block and the reader methods must be ready before those fields run. setProperty
 * changes the snapshot and then pushes a copy of the whole snapshot into System through
 * applyToSystem. The class also resolves a home directory and redirect files for paths, and
 * compares the running Java version. It looks up local host names once, and matches '$'-containing
 * names against comma-separated wildcard patterns that are converted to regexes on first use.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Java system property access.
 */

public class SystemInfo
{

	/**
	 * Snapshot of System properties taken at class load. System properties set directly later are
	 * not seen here unless they go through setProperty, and the next applyToSystem replaces
	 * System's set with this snapshot.
	 */
	private static final Properties systemProperties =
			(Properties)System.getProperties().clone();

	/**
	 * Property key names, not values; they are passed to the readers, for example
	 * isEnabled(logUnlimitedKey).
	 */
	public static final String osNameKey = "os.name";
	public static final String contentType = "content.types.user.table";
	public static final String pathSeparator = "path.separator";
	public static final String osVersion = "os.version";
	public static final String javaVendorUrl = "java.vendor.url";
	public static final String osArch = "os.arch";
	public static final String userAgent = "http.agent";
	public static final String vendorKey = "lanvotro.vendor";
	public static final String proxyKey = "http.proxyHost";
	public static final String javaClassPath = "java.class.path";
	public static final String logFileKey = "lanvotro.log.file";
	public static final String javaVendor = "java.vendor";
	public static final String outputKey = "lanvotro.output";
	public static final String javaHome = "java.home";
	public static final String fileSeparator = "file.separator";
	public static final String versionKey = "lanvotro.version";
	public static final String javaIoTmpDir = "java.io.tmpdir";
	public static final String fallbackKey = "lanvotro.fallback";
	public static final String pathKey = "lanvotro.path";
	public static final String javaSpecVendor = "java.specification.vendor";
	public static final String localeKey = "user.language";
	public static final String javaSpecVersionKey = "java.specification.version";
	public static final String javaVmSpecVersion = "java.vm.specification.version";
	public static final String javaVmSpecName = "java.vm.specification.name";
	public static final String timeoutScaleKey = "lanvotro.timeout.scale";
	public static final String javaVersionKey = "java.version";
	public static final String hostAddressKey = "lanvotro.host";
	public static final String userCountry = "user.country";
	public static final String logAsciiKey = "lanvotro.log.ascii";
	public static final String userName = "user.name";
	public static final String projectKey = "lanvotro.project";
	public static final String javaClassVersion = "java.class.version";
	public static final String noLocalsBaseKey = "lanvotro.coverage.noLocalsBase";
	public static final String javaSpecName = "java.specification.name";
	public static final String javaRuntimeName = "java.runtime.name";
	public static final String javaVmName = "java.vm.name";
	public static final String logUnlimitedKey = "lanvotro.log.unlimited";
	public static final String javaLibraryPath = "java.library.path";
	public static final String fileKey = "lanvotro.file";
	public static final String javaVmVendor = "java.vm.vendor";
	public static final String debugKey = "lanvotro.debug";
	public static final String userDir = "user.dir";
	public static final String userHome = "user.home";
	private static String[] lookupTable;
	/**
	 * Runs before every static field declared further down, because Java initializes statics in
	 * textual order, and isEnabled, resolveHomeDir and the other initializers index this table.
	 */
	static
	{
		String[] values = new String[16];
		values[0] = "target_win.txt";
		values[1] = "lib";
		values[2] = "config";
		values[3] = "target.txt";
		values[4] = "\\E";
		values[5] = "\\Q";
		values[6] = "\\E\\\\E\\Q";
		values[7] = "user.home";
		values[8] = "lanvotro.home";
		values[9] = "._-";
		values[10] = "yes";
		values[11] = "false";
		values[12] = "true";
		values[13] = ".*";
		values[14] = "*?";
		values[15] = ".";
		lookupTable = values;
	}

	public static String getProperty( final String key )
	{
		return systemProperties.getProperty(key);
	}

	public static String getProperty( final String key, final String defaultValue )
	{
		return systemProperties.getProperty(key, defaultValue);
	}

	public static boolean isWindows()
	{
		return isWindows;
	}

	public static boolean isLinux()
	{
		return isLinux;
	}

	/**
	 * Checks whether the system property exists with the passed in key.
	 * 
	 * @param key
	 *            the key of the property
	 * @return boolean whether or not property exists
	 */
	public static boolean hasProperty( final String key )
	{
		return systemProperties.getProperty(key) != null;
	}


	/**
	 * Checks whether the system property value, based on the key, is one of
	 * the accepted flag values.
	 * 
	 * @param key
	 *            the key of the property
	 * @return boolean whether or not property is set
	 */
	public static boolean isEnabled( final String key )
	{
		// An absent key yields lookupTable[11], "false", which matches none of the accepted
		// values, so a missing flag reads as off.
		String value = systemProperties.getProperty(key, lookupTable[11]);
		// Matching is exact and case-sensitive: "true", "on", "1" and "yes" enable the flag, while
		// "TRUE", "On" or " 1" do not.
		return (value.equals(lookupTable[12]) || value.equals("on") || value.equals("1") || value.equals(lookupTable[10]));
	}

	/**
	 * Retrieves an Integer property and provides default if any exception
	 * occurs.
	 * 
	 * @param key
	 *            the key of the property
	 * @param defaultValue
	 *            the default value returned if property key is not found
	 * @return int the Integer value of the property
	 */
	public static int getIntProperty( final String key, final int defaultValue )
	{
		String value = systemProperties.getProperty(key);
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			try
			{
				// Any parse failure returns the default, including surrounding spaces (" 5") and
				// overflow ("2147483648" exceeds Integer.MAX_VALUE).
				return Integer.parseInt(value);
			}
			catch (Exception e)
			{
				return defaultValue;
			}
		}
	}

	/**
	 * Retrieves an double property and provides default if any exception
	 * occurs.
	 * 
	 * @param key
	 *            the key of the property
	 * @param defaultValue
	 *            the default value returned if property key is not found
	 * @return double the double value of the property
	 */
	public static double getDoubleProperty( final String key, final double defaultValue )
	{
		String value = systemProperties.getProperty(key);
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			try
			{
				// Double.parseDouble accepts forms such as "1e3" and "NaN"; text it rejects falls
				// back to the default.
				return Double.parseDouble(value);
			}
			catch (Exception e)
			{
				return defaultValue;
			}
		}
	}

	/**
	 * Returns true if the passed in <code>major</code>
	 * <code>minor</code> and
	 * <code>patch</code> version is less than or equal to the
	 * version held in <code>javaVersion</code>.
	 *
	 * @param major
	 * @param minor
	 * @param patch
	 * @return boolean
	 */
	public static boolean isJavaVersionAtLeast( int major, int minor, int patch )
	{
		// The delimiters in lookupTable[9] are '.', '_' and '-'. For example, "1.8.0_292" yields
		// 1, 8, 0, "11.0.2" yields 11, 0, 2, and "17-ea" yields 17, then 0 for "ea", then 0 for
		// the missing third part.
		StringTokenizer versionsTok = new StringTokenizer(javaVersion, lookupTable[9]);
		int currMajor = nextVersionNumber(versionsTok);
		int currMinor = nextVersionNumber(versionsTok);
		int currPatch = nextVersionNumber(versionsTok);

		// Compares part by part, and a lower part is only consulted when the higher parts are
		// equal. So 11.0.2 is at least 1.8.0 because 11 > 1, while 1.8.0 is not at least 1.8.1
		// because 0 < 1.
		if (currMajor > major)
		{
			return true;
		}
		else if (currMajor < major)
		{
			return false;
		}

		if (currMinor > minor)
		{
			return true;
		}
		else if (currMinor < minor)
		{
			return false;
		}

		return (currPatch >= patch);
	}

	// leading digits of the next version part; a missing or non-numeric part counts as 0
	private static int nextVersionNumber( StringTokenizer versionsTok )
	{
		String token = versionsTok.hasMoreTokens() ? versionsTok.nextToken() : "";
		int end = 0;
		// Reading at most nine digits keeps the value at or below 999,999,999, so parseInt cannot
		// overflow. For "292abc" it stops at index 3 and returns 292.
		while (end < token.length() && end < 9 && Character.isDigit(token.charAt(end)))
		{
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(token.substring(0, end));
	}

	public static Iterator keyIterator()
	{
		// Iterates the live key set of the snapshot as a raw Iterator. Calling setProperty during
		// the iteration modifies that Hashtable, which its fail-fast iterator rejects.
		return systemProperties.keySet().iterator();
	}

	public static void applyToSystem()
	{
		// Hands System a copy, so later writes to the snapshot stay private until the next apply.
		// The call replaces System's entire property set rather than merging into it.
		System.setProperties((Properties)systemProperties.clone());
	}

	public static void setProperty( String key, String value )
	{
		// The snapshot is updated first so that the clone pushed by applyToSystem includes the new
		// value.
		systemProperties.setProperty(key, value);
		applyToSystem();
	}

	// checks whether the first configured class name is qualified
	public static boolean hasQualifiedClassNames()
	{
		// classNames is null when lanvotro.classNames is unset. Only the first entry is checked:
		// "a.B,C" gives true and "C,a.B" gives false.
		return classNames != null && classNames.length > 0 && classNames[0].indexOf('.') != -1;
	}

	private static File resolveHomeDir()
	{
		// Checks lanvotro.home first, then user.home. If both are absent it falls back to "",
		// which gives a File with an empty path that resolves against the working directory.
		String home = getProperty(lookupTable[8]);
		if (home == null)
		{
			home = getProperty(lookupTable[7], "");
		}

		return new File(home);
	}

	public static boolean isSolaris()
	{
		return isSolaris;
	}

	public static boolean isMacOs()
	{
		return isMacOs;
	}

	public static boolean hasJavaVmSpecName()
	{
		// Reads the live System properties rather than the snapshot, so it reflects changes made
		// after class load.
		return !StringHelper.isEmpty(System.getProperty(javaVmSpecName));
	}

	public static String getTmpDirPath()
	{
		// Passes tmpDir through quotePath, so any redirect file below the temp directory applies
		// before quoting.
		return quotePath(tmpDir);
	}

	// wraps the resolved path in double quotes when it contains a space
	public static String quotePath( File file )
	{
		// The path is resolved first, so the space test applies to the redirected target. For
		// example, C:\Program Files\app becomes "C:\Program Files\app" with the quotes included.
		String path = resolveFile(file).toString();
		if (path.indexOf(' ') >= 0)
		{
			path = '"' + path + '"';
		}
		return path;
	}

	// reads the target path from a file below the given directory, falling back
	// to the directory itself when neither candidate file exists
	public static File resolveFile( File file )
	{
		String target = file.getPath();
		// On Windows the redirect file is target_win.txt, and elsewhere target.txt.
		String fileName = isWindows() ? lookupTable[0] : lookupTable[3];
		String sep = File.separator;
		// On Linux, for the directory /opt/app, this checks /opt/app/config/target.txt before
		// trying /opt/app/lib/config/target.txt.
		File candidate = new File(file + sep + lookupTable[2] + sep + fileName);
		if (candidate.exists() && candidate.isFile())
		{
			// The file's text becomes the returned path as FileHelper.readText gives it; the file
			// found at the first location wins.
			target = FileHelper.readText(candidate);
		}
		else
		{
			File nestedCandidate = new File(file + sep + lookupTable[1] + sep + lookupTable[2] + sep + fileName);
			if (nestedCandidate.exists() && nestedCandidate.isFile())
			{
				target = FileHelper.readText(nestedCandidate);
			}
		}
		return new File(target);
	}

	public static final String emptyValue = "";

	public static final String lineSeparator = getProperty("line.separator", "\n");
	public static final String osName = getProperty("os.name");
	/**
	 * The OS flags test lowercase prefixes of os.name from the snapshot: "Windows 10" sets
	 * isWindows, "Mac OS X" sets isMacOs, and "SunOS" sets isSolaris.
	 */
	private static final boolean isWindows = osName.toLowerCase().startsWith("windows");
	private static final boolean isMacOs = osName.toLowerCase().startsWith("mac");
	private static final boolean isLinux = osName.toLowerCase().startsWith("linux");
	private static final boolean isSolaris = osName.toLowerCase().startsWith("sunos");
	public static final String fileEncoding = getProperty("file.encoding");
	/**
	 * Runs during class initialization and depends on lookupTable entries 7 and 8, which the
	 * static block above has already filled.
	 */
	public static final File homeDir = resolveHomeDir();
	public static final File tmpDir = new File(getProperty("java.io.tmpdir", ""));
	public static final String javaRuntimeVersion = getProperty("java.runtime.version");
	public static final String javaVersion = getProperty("java.version");
	/**
	 * If the key is absent, splitting "" gives a one-element array holding "", not an empty array.
	 * The same holds for the other split-based fields below.
	 */
	public static final String[] bootClassPathEntries = 
			getProperty("sun.boot.class.path", "").split(File.pathSeparator);

	public static final String logManagerClassName = getProperty("java.util.logging.manager");

	public static final String tmpDirName = getProperty("java.io.tmpdir");

	public static final String[] classPathEntries = 
			getProperty("java.class.path", "").split(File.pathSeparator);

	public static final String javaCommand = getProperty("sun.java.command");

	public static final boolean hasJavaVersion = hasProperty(javaVersionKey);
	public static final boolean hasJavaVendor = hasProperty("java.vendor");

	public static final boolean isProfiling = hasProperty("lanvotro.profile");

	/**
	 * Only presence counts here, so lanvotro.performance=false still turns timing on; profiling
	 * also turns it on.
	 */
	public static final boolean isPerformanceTiming = hasProperty("lanvotro.performance") ||
			isProfiling;

	public static final int performanceThreshold = getIntProperty("lanvotro.performance.threshold", 100);
	public static final int maxBufferLength = getIntProperty("lanvotro.log.maxBuffer", 300);
	public static final String encoding = getProperty("sun.jnu.encoding");
	public static final int maxLineLength = getIntProperty("lanvotro.log.maxLineLength", 10000);

	public static final boolean isStrictMode = hasProperty("lanvotro.strict") ||
			isProfiling;


	public static final String version = getProperty(versionKey);
	public static final String vendor = getProperty(vendorKey);
	public static final String appName = getProperty("lanvotro.app.name", "");

	public static final String[] extensionDirs = 
			getProperty("java.ext.dirs", "").split(File.pathSeparator);

	public static final String endorsedDirs =
			getProperty("java.endorsed.dirs");

	public static final boolean isDebug = isEnabled(
			"lanvotro.debug.stacktraces");


	/**
	 * Unlike isEnabled, only the exact value "true" counts here; "yes", "on" and "1" leave this
	 * flag false.
	 */
	public static final boolean isRuntimeJre = getProperty("lanvotro.runtime.jre")
			!= null
			&& getProperty("lanvotro.runtime.jre")
			.equals(lookupTable[12]);

	public static final boolean isTrace = isEnabled(
			"lanvotro.trace");

	public static final boolean isVerbose = isEnabled(
			"lanvotro.verbose");

	public static final boolean isAssertEnabled = isEnabled(
			"lanvotro.assert");

	public static final boolean isPreview = isEnabled("lanvotro.preview");

	public static final boolean isProfile = isEnabled("lanvotro.profile.enabled");

	public static final String[] classNames = getProperty("lanvotro.classNames") != null
			? getProperty("lanvotro.classNames").split(",")
			: null;

	public static final int threadCount = getIntProperty("lanvotro.threads", 4);
	public static final int queueSize = getIntProperty("lanvotro.queueSize", 33);

	public static final boolean isLogEnabled = isEnabled(
			"lanvotro.log.enabled");

	
	public static final boolean isDumpInstrumented = !StringHelper.isEmpty(getProperty("lanvotro.coverage.dumpInstrumented"));

	public static final boolean isSecure = isEnabled("lanvotro.secure");

	public static final boolean isTesting = isEnabled("lanvotro.testing");

	public static final boolean isHeadlessMode  = isEnabled("java.awt.headless");

	public static final boolean isCoverageVerbose = isEnabled("lanvotro.coverage.verbose");

	public static final String locale = getProperty("lanvotro.locale", "");

	public static final boolean isLogUnlimited = isEnabled(
			logUnlimitedKey);

	public static final boolean isLogAscii = isEnabled(
			logAsciiKey);

	public static final String proxyHost = getProperty("http.proxyHost");
	/**
	 * A value of -1 means http.proxyPort is absent or not an integer.
	 */
	public static final int proxyPort = getIntProperty("http.proxyPort", -1);

	public static final double scaleFactor = getDoubleProperty(timeoutScaleKey, 1.0);

	public static final boolean isCompressed = isEnabled("lanvotro.compress");

	/**
	 * Defaults to true when lanvotro.safe is unset. Once the key is set, it must hold an accepted
	 * flag value, so "false" or "no" turns it off.
	 */
	public static final boolean isSafe = !hasProperty("lanvotro.safe")
			|| isEnabled("lanvotro.safe");

	public static final boolean isFallback = isEnabled(
			"lanvotro.fallback.enabled") ||
			isEnabled("lanvotro.fallback.legacy");

	/**
	 * Reads the live System properties rather than the snapshot, lowercases the value, and falls
	 * back to lookupTable[10] when os.name is absent.
	 */
	public static final String platformName =
			System.getProperty(osNameKey, lookupTable[10]).toLowerCase();

	public static final boolean isCaseSensitive = hasProperty("lanvotro.caseSensitive");

	public static final boolean isEnabledByDefault = true;

	public static final boolean isDevMode = isEnabled("lanvotro.dev");

	public static final boolean hasOverrideValue = getProperty("lanvotro.override")
			!= null;

	public static final boolean isDebugEnabled = isEnabled(
			debugKey);

	public static final boolean isLenient = isEnabled("lanvotro.lenient");

	public static final int retryCount = getIntProperty("lanvotro.retries", 100);

	public static final int bufferCapacity = getIntProperty("lanvotro.buffer.capacity", 2048);
	
	public static final String prefix =
			getProperty("lanvotro.prefix");

	public static final String suffix =
			getProperty("lanvotro.suffix");

	public static final String separator =
			getProperty("lanvotro.separator");

	/**
	 * Reads System directly, unlike hasProperty, which consults the snapshot.
	 */
	public static final boolean hasLogFile =
			System.getProperty(logFileKey) != null;

	/**
	 * Null until the first '$'-containing call to matchesPattern fills it; afterwards it is reused
	 * and guarded by the class lock.
	 */
	private static String[] cachedPatterns = null;

	public static final boolean isSilent = isEnabled("lanvotro.silent");

	public static final boolean isReadOnly = isEnabled("lanvotro.readOnly");

	/**
	 * Entries are compared as raw strings, so " 404" with a leading space never matches the code
	 * 404. When the key is unset the only entry is "", which matches no integer.
	 */
	private static final String[] excludedCodes =
			getProperty("lanvotro.excludedCodes", "").split(",");


	public static final String[] patterns = 
			getProperty("lanvotro.patterns", "").split(",");


	public static final boolean isEnabledFlag = hasProperty("lanvotro.enabled");

	public static final boolean hasProxyHost = hasProperty(proxyKey);
	public static final boolean hasNoLocalsBase = hasProperty(noLocalsBaseKey);
	public static final boolean hasUserDir = hasProperty("user.dir");


	public static final String localeValue = getProperty(localeKey);

	public static boolean hasJavaVendorUrl = hasProperty(javaVendorUrl);

	public static String hostAddress;
	public static String hostName;
	public static String canonicalHostName;

	static{
		try{
			// Runs once during class initialization and may perform a host-name lookup. If the
			// local host cannot be resolved, all three fields stay null.
			InetAddress localMachine = InetAddress.getLocalHost();

			canonicalHostName = localMachine.getCanonicalHostName();
			hostAddress = localMachine.getHostAddress();
			hostName = localMachine.getHostName();
		}catch(UnknownHostException exception){
			hostAddress = null;
			hostName = null;
			canonicalHostName = null;
		}

	}

	public static boolean isExcludedCode( final int key )
	{
		// Converts the int to its decimal form, so 404 is looked up as "404".
		return Arrays.asList(excludedCodes).contains(Integer.toString(key));
	}

	public static synchronized boolean matchesPattern( final String uri )
	{
		// Only names containing '$' are tested, so every other input returns false without
		// building the pattern cache.
		if (uri.indexOf('$') > -1)
		{
			if (cachedPatterns == null)
			{
				// The method is synchronized, so concurrent first callers build the cache only
				// once.
				cachedPatterns = compilePatterns();
			}

			for (int i = 0; i < cachedPatterns.length; i++)
			{
				// String.matches requires the whole name to match. With the default patterns array
				// [""], the only regex is empty and cannot match a name that contains '$'.
				if (uri.matches(cachedPatterns[i]))
				{
					return true;
				}
			}
		}

		return false;
	}

	private static String[] compilePatterns()
	{
		String[] compiled = new String[patterns.length];
		for (int i = 0; i < compiled.length; i++)
		{
			String pattern = patterns[i];
			StringBuffer convertedPattern = new StringBuffer();
			// Returning the delimiters makes '*' and '?' arrive as separate tokens. For example,
			// "*$Proxy?" splits into "*", "$Proxy" and "?", which become ".*", the quoted
			// "$Proxy", and ".", so "Foo$Proxy1" matches.
			StringTokenizer tokens = new StringTokenizer(pattern, lookupTable[14], true);
			while (tokens.hasMoreTokens())
			{
				String thisToken = tokens.nextToken();
				if ("*".equals(thisToken))
				{
					convertedPattern.append(lookupTable[13]);
				}
				else if ("?".equals(thisToken))
				{
					convertedPattern.append(lookupTable[15]);
				}
				// quote every other token
				else
				{
					convertedPattern.append(quote(thisToken));
				}
			}
			compiled[i] = convertedPattern.toString();
 		}

		return compiled;

	}

	// wraps the token between lookupTable[5] and lookupTable[4], replacing each
	// embedded lookupTable[4] with lookupTable[6]
	private static String quote( final String toBeQuoted )
	{
		// Regex quoting with \Q...\E treats the text literally, except where the text itself
		// contains \E, which would end the quote early.
		if (toBeQuoted.indexOf(lookupTable[4]) == -1)
			return lookupTable[5] + toBeQuoted + lookupTable[4];

		StringBuffer quotedBuffer = new StringBuffer(toBeQuoted.length() * 2);
		quotedBuffer.append(lookupTable[5]);
		int idx = 0;
		int start = 0;
		while ((idx = toBeQuoted.indexOf(lookupTable[4], start)) != -1)
		{
			quotedBuffer.append(toBeQuoted.substring(start, idx));
			// Skips the two characters of the embedded \E that lookupTable[6] has just replaced.
			// That replacement ends the quote, matches a literal backslash followed by E, and
			// reopens the quote, so "a\Eb" becomes \Qa\E\\E\Qb\E.
			start = idx + 2;
			quotedBuffer.append(lookupTable[6]);
		}
		quotedBuffer.append(toBeQuoted.substring(start, toBeQuoted.length()));
		quotedBuffer.append(lookupTable[4]);
		return quotedBuffer.toString();
	}

	private static char[] toChars(String s) {
		char[] myCharArray = s.toCharArray();

		if (myCharArray.length < 2) {
			myCharArray[0] = (char)(myCharArray[0]^24);
		}

		return myCharArray;
	}

	// XOR-decodes the characters in place with a five-value key cycle
	private static String decode(char[] myCharArray) {

		for (int i = 0, length = myCharArray.length; i < length; i++) {

			int keyNum;

			switch (i % 5) {
			case 0:
				keyNum = 81;
				break;

			case 1:
				keyNum = 3;
				break;

			case 2:
				keyNum = 14;
				break;

			case 3:
				keyNum = 104;
				break;

			default:
				keyNum = 24;
				break;
			}

			myCharArray[i] = (char)(myCharArray[i]^keyNum);
		}

		return new String(myCharArray).intern();
	}
}
