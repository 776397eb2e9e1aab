package com.lanvotro.standalone.common.util;

import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class Version {
   protected static final String placeholder = "unknown";
   private static Version instance;

   private String versionString;
   private String product;
   private String build;
   private String vendor = placeholder;
   private String release = placeholder;
   private static String[] strings = {
      "Linux kernel 2.4.20 or older is not supported",
      "\\.",
      "os.name",
      "linux",
      "os.version",
      "/com/lanvotro/standalone/common/util/version.txt",
      "v",
      " (",
      "Lanvotro",
   };

   public static final int RESULT_LESS = -1;
   public static final int RESULT_GREATER = 1;
   public static final int RESULT_EQUAL = 0;

   /**
    * Creates a Version initialized from the first non-empty line
    * of the bundled version resource.
    */
   public Version() {
      versionString = readVersionResource();
      parseVersionString();
   }

   Version(String versionStr) {
      versionString = versionStr;
      parseVersionString();
   }

   public Version(String vendorId, String product, String version) {
      if (vendorId != null) {
         this.vendor = vendorId;
      }

      if (product != null) {
         this.release = product;
      }

      this.product = vendorId + ' ' + product;
      build = product + strings[7] + version + ')';
      this.versionString = vendorId + ' ' + build;
   }

   public String getVersionString() {
      return versionString;
   }

   public String getProduct() {
      return product;
   }

   public String getBuild() {
      return build;
   }

   private void parseVersionString() {
      int parenPos = versionString.indexOf('(');
      if (parenPos > 0) {
         product = versionString.substring(0, parenPos).trim();
      } else {
         product = versionString;
      }

      int spacePos = versionString.indexOf(' ');
      if (spacePos > 0) {
         vendor = versionString.substring(0, spacePos);
         build = versionString.substring(spacePos + 1);
      }
      else {
         vendor = strings[8];
         build = versionString;
      }

      int releaseEnd = build.indexOf(strings[7]);
      if (releaseEnd > 0) {
         release = build.substring(0, releaseEnd);
      }
      else {
         release = placeholder;
      }
   }

   private String readVersionResource() {
      InputStream inputStream = null;
      try {
         inputStream = getClass().getResourceAsStream(strings[5]);
         if (inputStream == null) {
            return "";
         }
         LineNumberReader inputFile = new LineNumberReader(new InputStreamReader(inputStream));
         for (String line = inputFile.readLine(); line != null; line = inputFile.readLine()) {
            if (!StringHelper.isEmpty(line)) {
               return line;
            }
         }
      }
      catch (Exception ex) {
         // the version data is not available
      }
      finally {
         FileUtils.closeQuietly(inputStream, false);
      }
      return "";
   }

   public static Version getInstance() {
      if (instance == null) {
         instance = new Version();
      }
      return instance;
   }

   public static void setInstance(Version instance) {
      Version.instance = instance;
   }

   public String getVendor() {
      return vendor;
   }

   public String getRelease() {
      return release;
   }

   public String getMajor() {
      String[] splitVersion= splitRelease();
      if (splitVersion == null || splitVersion.length == 0) {
         return null;
      }
      return splitRelease()[0];
   }

   public String getMinor() {
      String[] splitVersion= splitRelease();
      if (splitVersion == null || splitVersion.length < 2) {
         return null;
      }
      return splitRelease()[1];
   }

   public String getPatch() {
      String[] splitVersion= splitRelease();
      if (splitVersion == null || splitVersion.length < 3) {
         return null;
      }
      return splitRelease()[2];
   }

   public String getBracketedText() {
      int startBracket = versionString.indexOf('[');
      int endBracket = versionString.indexOf(']');
      if (startBracket < 0 || endBracket < startBracket) {
         return null;
      }
      return versionString.substring(startBracket+1, endBracket);
   }

   private String[] splitRelease() {
      if (placeholder.equals(release) || StringHelper.isEmpty(release)) {
         return null;
      }
      String versionChecking = release;
      if (versionChecking.startsWith(strings[6])) {
         versionChecking =
                  versionChecking.substring(strings[6].length(), versionChecking.length());
      }
      return versionChecking.split(strings[1]);
   }

   /**
    * Checks the Linux kernel version (os.version) against 2.4.20
    * when the operating system is Linux.
    *
    * @return false on Linux when the kernel is not above 2.4.20;
    *         true otherwise, or if the version cannot be determined
    */
   public static boolean isKernelVersionSupported() {
      String osName = System.getProperty(strings[2]);
      if (!osName.toLowerCase().startsWith(strings[3])) {
         return true;
      }
      String version = System.getProperty(strings[4]);
      try {
         // strip anything from the first dash on
         int dash = version.indexOf('-');
         if (dash > -1) {
            version = version.substring(0, dash);
         }
         String[] parts = version.split(strings[1]);
         int[] expectedVersion = new int[]{2, 4, 20};
         int maxParts = Math.min(parts.length, expectedVersion.length);
         for (int i = 0; i < maxParts; i++) {
            int part = Integer.parseInt(parts[i]);
            if (part < expectedVersion[i]) {
               break;
            }
            if (part > expectedVersion[i]) {
               return true;
            }
         }
         LoggingConfig.getConsoleLogger().warning(strings[0]);
         return false;
      }
      catch (Exception e) {
         // If we can't tell what the version is, then let it go
         return true;
      }
   }

   /**
    * Compares the this Version to the specified Version
    *
    * @param version the Version to compare against
    * @return -1 (RESULT_LESS) if this version is less than the specified
    *         version;
    *         1 (RESULT_GREATER) if this version is greater than the specified version;
    *         0 (RESULT_EQUAL) if the two versions represent the same version.
    * @see #RESULT_LESS
    * @see #RESULT_GREATER
    * @see #RESULT_EQUAL
    */
   public int compareTo(Version version) {
      int majorResult = compareComponent(getMajor(), version.getMajor());
      if (majorResult != RESULT_EQUAL) {
         return majorResult;
      }

      int minorResult = compareComponent(getMinor(), version.getMinor());
      if (minorResult != RESULT_EQUAL) {
         return minorResult;
      }

      return compareComponent(getPatch(), version.getPatch());
   }

   /**
    * Compares a Version component (e.g., major, minor, or patch version)
    *
    * @param component1 a Version component
    * @param component2 another Version component corresponding the the one above
    * @return -1 (RESULT_LESS) if the first component is less than the second
    *         1 (RESULT_GREATER) if the first component is greater than the second
    *         0 (RESULT_EQUAL) if the two componets represent the same version.
    */
   private int compareComponent(String component1, String component2) {
      if (StringHelper.isEmpty(component1)) {
         if (StringHelper.isEmpty(component2)) {
            return RESULT_EQUAL;
         }

         // 1 < 2 because 1 is less specific than 2
         return RESULT_LESS;
      }

      if (StringHelper.isEmpty(component2)) {
         // Here we know that 1 is not null, so 2 is necessarily less specific than 1
         return RESULT_GREATER;
      }

      Integer i1;
      try {
         i1 = new Integer(component1);
      }
      catch (NumberFormatException e) {
         try {
            Integer.parseInt(component2);

            // 1 < 2 because 2 is a valid integer but 1 is not
            return RESULT_LESS;
         }
         catch (NumberFormatException e1) {
            // Both i1 and i2 are invalid integers, so they are treated as equal
            return RESULT_EQUAL;
         }
      }

      Integer i2;
      try {
         i2 = new Integer(component2);
      }
      catch (NumberFormatException e) {
         // 1 > 2 because 2 is not an integer but 1 is
         return RESULT_GREATER;
      }

      // Here both component1 and component2 have values that are integers

      if (i2.intValue() == i1.intValue()) {
         return RESULT_EQUAL;
      }

      if (i2.intValue() > i1.intValue()) {
         return RESULT_LESS;
      }

      return RESULT_GREATER;
   }

   public static void main(String[] args) {
      System.out.println(getInstance().getVersionString());
   }
   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x42;
      }
      return chars;
   }

   private static String decodeString(char[] chars) {
      int len = chars.length;
      for (int i = 0; len > i; i++) {
         chars[i] = (char) ((int) chars[i] ^ (i%5 == 3 ? 0x54 :i%5 == 2 ? 0x27 : i%5 == 1 ? 0x4f : i%5 == 0 ? 0x3d : 0x42));
      }
      return new String(chars).intern();
   }
}
