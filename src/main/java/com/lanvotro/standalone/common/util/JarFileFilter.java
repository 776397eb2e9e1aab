/*
 * Accepts file names ending in .jar or .zip in any letter case, for example "LIB.JAR".
 */
package com.lanvotro.standalone.common.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts jar and zip file names.
 */
class JarFileFilter implements FilenameFilter {
   public boolean accept(File dir, String name) {
      String lower = name.toLowerCase();
      return lower.endsWith(".jar") || lower.endsWith(".zip");
   }
}
