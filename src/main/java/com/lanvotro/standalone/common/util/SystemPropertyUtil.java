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

public class SystemPropertyUtil
{

	private static final Properties systemProperties =
			(Properties)System.getProperties().clone();

	public static final String osNameKey = decode(toChars(""));
	public static final String contentType = decode(toChars(""));
	public static final String pathSeparator = decode(toChars(""));
	public static final String osVersion = decode(toChars(""));
	public static final String javaVendorUrl = decode(toChars(""));
	public static final String osArch = decode(toChars(""));
	public static final String userAgent = decode(toChars(""));
	public static final String vendorKey = decode(toChars(""));
	public static final String proxyKey = decode(toChars(""));
	public static final String javaClassPath = decode(toChars(""));
	public static final String systemPropertyKey = decode(toChars(""));
	public static final String javaVendor = decode(toChars(""));
	public static final String outputKey = decode(toChars(""));
	public static final String javaHome = decode(toChars(""));
	public static final String fileSeparator = decode(toChars(""));
	public static final String versionKey = decode(toChars(""));
	public static final String javaIoTmpDir = decode(toChars(""));
	public static final String fallbackKey = decode(toChars(""));
	public static final String pathKey = decode(toChars(""));
	public static final String javaSpecVendor = decode(toChars(""));
	public static final String localeKey = decode(toChars(""));
	public static final String javaSpecVersionKey = decode(toChars(""));
	public static final String javaVmSpecVersion = decode(toChars(""));
	public static final String javaVmSpecName = decode(toChars(""));
	public static final String awtToolkitName = decode(toChars(""));
	public static final String javaVersionKey = decode(toChars(""));
	public static final String hostAddressKey = decode(toChars(""));
	public static final String userCountry = decode(toChars(""));
	public static final String modeKey = decode(toChars(""));
	public static final String userName = decode(toChars(""));
	public static final String projectKey = decode(toChars(""));
	public static final String javaClassVersion = decode(toChars(""));
	public static final String mainKey = decode(toChars(""));
	public static final String javaSpecName = decode(toChars(""));
	public static final String javaRuntimeName = decode(toChars(""));
	public static final String javaVmName = decode(toChars(""));
	public static final String lookupKey = decode(toChars(""));
	public static final String javaLibraryPath = decode(toChars(""));
	public static final String fileKey = decode(toChars(""));
	public static final String javaVmVendor = decode(toChars(""));
	public static final String debugKey = decode(toChars(""));
	public static final String userDir = decode(toChars(""));
	public static final String userHome = decode(toChars(""));
	private static String[] lookupTable;
	static
	{
		String[] values = new String[16];
		values[0] = decode(toChars(""));
		values[1] = decode(toChars(""));
		values[2] = decode(toChars(""));
		values[3] = decode(toChars(""));
		values[4] = decode(toChars(""));
		values[5] = decode(toChars(""));
		values[6] = decode(toChars(""));
		values[7] = decode(toChars(""));
		values[8] = decode(toChars(""));
		values[9] = decode(toChars(""));
		values[10] = decode(toChars(""));
		values[11] = decode(toChars(""));
		values[12] = decode(toChars(""));
		values[13] = decode(toChars(""));
		values[14] = decode(toChars(""));
		values[15] = decode(toChars(""));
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
		String value = systemProperties.getProperty(key, lookupTable[11]);
		return (value.equals(lookupTable[12]) || value.equals("") || value.equals("") || value.equals(lookupTable[10]));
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
		StringTokenizer versionsTok = new StringTokenizer(javaVersion, lookupTable[9]);
		int currMajor = Integer.parseInt(versionsTok.nextToken());
		int currMinor = Integer.parseInt(versionsTok.nextToken());
		int currPatch = versionsTok.hasMoreTokens() ? Integer.parseInt(versionsTok.nextToken()) : 0;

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

	public static Iterator keyIterator()
	{
		return systemProperties.keySet().iterator();
	}

	public static void applyToSystem()
	{
		System.setProperties((Properties)systemProperties.clone());
	}

	public static void setProperty( String key, String value )
	{
		systemProperties.setProperty(key, value);
		applyToSystem();
	}

	// checks whether the first configured class name is qualified
	public static boolean hasQualifiedClassNames()
	{
		return classNames != null && classNames.length > 0 && classNames[0].indexOf('.') != -1;
	}

	private static File resolveHomeDir()
	{
		String canonizeMe = getProperty(lookupTable[8]);
		if (canonizeMe == null)
		{
			canonizeMe = getProperty(lookupTable[7], "");
		}

		return new File(canonizeMe);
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
		return !StringHelper.isEmpty(System.getProperty(javaVmSpecName));
	}

	public static String getTmpDirPath()
	{
		return quotePath(tmpDir);
	}

	// wraps the resolved path in double quotes when it contains a space
	public static String quotePath( File file )
	{
		String path = resolveFile(file).toString();
		if (path.indexOf(' ') >= 0)
		{
			path = new StringBuffer().append('"').append(path).append('"').toString();
		}
		return path;
	}

	// reads the target path from a file below the given directory, falling back
	// to the default name when neither candidate file exists
	public static File resolveFile( File file )
	{
		String target = lookupTable[3];
		String fileName = isWindows() ? lookupTable[0] : lookupTable[3];
		String sep = File.separator;
		File candidate = new File(new StringBuffer().append(file).append(sep).append(lookupTable[2]).append(sep)
				.append(fileName).toString());
		if (candidate.exists() && candidate.isFile())
		{
			target = FileHelper.readText(candidate);
		}
		else
		{
			File nestedCandidate = new File(new StringBuffer().append(file).append(sep).append(lookupTable[1]).append(sep)
					.append(lookupTable[2]).append(sep).append(fileName).toString());
			if (nestedCandidate.exists() && nestedCandidate.isFile())
			{
				target = FileHelper.readText(nestedCandidate);
			}
		}
		return new File(target);
	}

	public static final String emptyValue = "";

	public static final String lineSeparator = getProperty(decode(toChars("")), "\n");
	public static final String osName = getProperty(decode(toChars("")));
	private static final boolean isWindows = osName.toLowerCase().startsWith(decode(toChars("")));
	private static final boolean isMacOs = osName.toLowerCase().startsWith(decode(toChars("")));
	private static final boolean isLinux = osName.toLowerCase().startsWith(decode(toChars("")));
	private static final boolean isSolaris = osName.toLowerCase().startsWith(decode(toChars("")));
	public static final String fileEncoding = getProperty(decode(toChars("")));
	public static final File homeDir = resolveHomeDir();
	public static final File tmpDir = new File(getProperty(decode(toChars("")), ""));
	public static final String javaRuntimeVersion = getProperty(decode(toChars("")));
	public static final String javaVersion = getProperty(decode(toChars("")));
	public static final String[] bootClassPathEntries = 
			getProperty(decode(toChars("")), "").split(File.pathSeparator);

	public static final String[] classPathEntries = 
			getProperty(decode(toChars("")), "").split(File.pathSeparator);

	public static final String javaCommand = getProperty(decode(toChars("")));

	public static final boolean hasJavaVersion = hasProperty(javaVersionKey);
	public static final boolean hasJavaVendor = hasProperty(decode(toChars("")));

	public static final boolean isLegacyRuntime = hasProperty(decode(toChars("")));

	public static final boolean isJavaLegacy = hasProperty(decode(toChars(""))) ||
			isLegacyRuntime;

	public static final int bufferSize = getIntProperty(decode(toChars("")), 100);
	public static final int maxBufferLength = getIntProperty(decode(toChars("")), 300);
	public static final String encoding = getProperty(decode(toChars("")));
	public static final int maxLineLength = getIntProperty(decode(toChars("")), 10000);

	public static final boolean isStrictMode = hasProperty(decode(toChars(""))) ||
			isLegacyRuntime;


	public static final String version = getProperty(versionKey);
	public static final String vendor = getProperty(vendorKey);
	public static final String appName = getProperty(decode(toChars("")), "");

	public static final String[] extensionDirs = 
			getProperty(decode(toChars("")), "").split(File.pathSeparator);

	public static final String extensionsPath =
			getProperty(decode(toChars("")));

	public static final boolean isDebug = isEnabled(
			decode(toChars("")));


	public static final boolean isRuntimeJre = getProperty(decode(toChars("")))
			!= null
			&& getProperty(decode(toChars("")))
			.equals(lookupTable[12]);

	public static final boolean isTrace = isEnabled(
			decode(toChars("")));

	public static final boolean isVerbose = isEnabled(
			decode(toChars("")));

	public static final boolean isAssertEnabled = isEnabled(
			decode(toChars("")));

	public static final boolean isPreview = isEnabled(decode(toChars("")));

	public static final boolean isProfile = isEnabled(decode(toChars("")));

	public static final String[] classNames = getProperty(decode(toChars(""))) != null
			? getProperty(decode(toChars(""))).split("")
			: null;

	public static final int threadCount = getIntProperty(decode(toChars("")), 4);
	public static final int queueSize = getIntProperty(decode(toChars("")), 33);

	public static final boolean isLogEnabled = isEnabled(
			decode(toChars("")));

	
	public static final boolean isOffline = !StringHelper.isEmpty(getProperty(decode(toChars(""))));

	public static final boolean isSecure = isEnabled(decode(toChars("")));

	public static final boolean isTesting = isEnabled(decode(toChars("")));

	public static final boolean isHeadlessMode  = isEnabled(decode(toChars("")));

	public static final boolean isLocalMode = isEnabled(decode(toChars("")));

	public static final String locale = getProperty(decode(toChars("")), "");

	public static final boolean isDefaultEnabled = isEnabled(
			lookupKey);

	public static final boolean isProxyEnabled = isEnabled(
			modeKey);

	public static final String proxyHost = getProperty(decode(toChars("")));
	public static final int proxyPort = getIntProperty(decode(toChars("")), -1);

	public static final double scaleFactor = getDoubleProperty(awtToolkitName, 1.0);

	public static final boolean isCompressed = isEnabled(decode(toChars("")));

	public static final boolean isSafe = !hasProperty(decode(toChars("")))
			|| isEnabled(decode(toChars("")));

	public static final boolean isFallback = isEnabled(
			decode(toChars(""))) ||
			isEnabled(decode(toChars("")));

	public static final String platformName =
			System.getProperty(osNameKey, lookupTable[10]).toLowerCase();

	public static final boolean isCaseSensitive = hasProperty(decode(toChars("")));

	public static final boolean isEnabledByDefault = true;

	public static final boolean isDevMode = isEnabled(decode(toChars("")));

	public static final boolean hasOverrideValue = getProperty(decode(toChars("")))
			!= null;

	public static final boolean isDebugEnabled = isEnabled(
			debugKey);

	public static final boolean isLenient = isEnabled(decode(toChars("")));

	public static final int retryCount = getIntProperty(decode(toChars("")), 100);

	public static final int bufferCapacity = getIntProperty(decode(toChars("")), 2048);
	
	public static final String prefix =
			getProperty(decode(toChars("")));

	public static final String suffix =
			getProperty(decode(toChars("")));

	public static final String separator =
			getProperty(decode(toChars("")));

	public static final boolean hasSystemOverride =
			System.getProperty(systemPropertyKey) != null;

	private static String[] cachedPatterns = null;

	public static final boolean isSilent = isEnabled(decode(toChars("")));

	public static final boolean isReadOnly = isEnabled(decode(toChars("")));

	private static final String[] excludedCodes =
			getProperty(decode(toChars("")), "").split("");


	public static final String[] patterns = 
			getProperty(decode(toChars("")), "").split("");


	public static final boolean isEnabledFlag = hasProperty(decode(toChars("")));

	public static final boolean hasProxyHost = hasProperty(proxyKey);
	public static final boolean hasProxyPort = hasProperty(mainKey);
	public static final boolean hasUserDir = hasProperty(decode(toChars("")));


	public static final String localeValue = getProperty(localeKey);

	public static boolean hasDebugKey = hasProperty(javaVendorUrl);

	public static String hostAddress;
	public static String hostName;
	public static String canonicalHostName;

	static{
		try{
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
		return Arrays.asList(excludedCodes).contains(Integer.toString(key));
	}

	public static synchronized boolean matchesPattern( final String uri )
	{
		if (uri.indexOf('$') > -1)
		{
			if (cachedPatterns == null)
			{
				cachedPatterns = compilePatterns();
			}

			for (int i = 0; i < cachedPatterns.length; i++)
			{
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
		String[] compilePatterns = new String[patterns.length];
		for (int i = 0; i < compilePatterns.length; i++)
		{
			String pattern = patterns[i];
			StringBuffer convertedPattern = new StringBuffer();
			StringTokenizer props = new StringTokenizer(pattern, lookupTable[14], true);
			while (props.hasMoreTokens())
			{
				String thisToken = props.nextToken();
				if ("".equals(thisToken))
				{
					convertedPattern.append(lookupTable[13]);
				}
				else if ("".equals(thisToken))
				{
					convertedPattern.append(lookupTable[15]);
				}
				// quote every other token
				else
				{
					convertedPattern.append(quote(thisToken));
				}
			}
			compilePatterns[i] = convertedPattern.toString();
 		}

		return compilePatterns;

	}

	// wraps the token between lookupTable[5] and lookupTable[4], replacing each
	// embedded lookupTable[4] with lookupTable[6]
	private static String quote( final String toBeQuoted )
	{
		if (toBeQuoted.indexOf(lookupTable[4]) == -1)
			return new StringBuffer().append(lookupTable[5])
					.append(toBeQuoted).append(lookupTable[4]).toString();

		StringBuffer quotedBuffer = new StringBuffer(toBeQuoted.length() * 2);
		quotedBuffer.append(lookupTable[5]);
		int idx = 0;
		int start = 0;
		while ((idx = toBeQuoted.indexOf(lookupTable[4], start)) != -1)
		{
			quotedBuffer.append(toBeQuoted.substring(start, idx));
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
