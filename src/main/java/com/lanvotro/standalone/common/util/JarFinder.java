/*
 * Finds the jar file or classpath directory that a class was loaded from, and searches a directory
 * for a jar that holds a given entry. getLocation takes the URL of the class's own compiled file,
 * cuts it at the '!' separator for a jar or strips the package path for a directory, and returns
 * an absolute path; getContainingDirectory builds on that result. findJar opens each file that
 * JarFileFilter accepts as a zip, stops at the first one with the entry, and adds problems to a
 * list the caller supplies. main runs findJar from the command line.
 */
package com.lanvotro.standalone.common.util;

import com.lanvotro.LanvotroException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class JarFinder {
   //region Fields && Constants
   private static String[] strings = {
      "Cannot resolve bundle URL ",
      "getLocalURL",
      "^file:",
      ".class",
      ": ",
      "bundle",
      "Found in: ",
      " does not exist",
      "Searching for ",
      "Not found",
      " in ",
      " is not a directory",
      "Cannot read ",
      "Not a zip file: "
   };
   //endregion

   public static String getLocation(Class clazz) {
      String className = clazz.getName();
      // For com.x.Foo, lastIndexOf('.') finds the dot before Foo, giving Foo; in the default
      // package it returns -1 and the whole name is kept.
      String classNameNoPackage = className.substring(className.lastIndexOf('.') + 1);
      // A relative resource name resolves against the class's own package, so this is the URL of
      // this class's compiled file, or null if it cannot be found.
      URL location = clazz.getResource(classNameNoPackage + strings[3]);
      // for some protocols the physical file URL is obtained reflectively from the connection
      if (location != null && location.getProtocol().startsWith(strings[5])) {
         try {
            URLConnection vfsConnection = location.openConnection();
            // The connection's class is not known at compile time, so getLocalURL is looked up by
            // name; any failure, including a missing method, becomes a LanvotroException that
            // names the original URL.
            Method getPhysicalFileMethod = vfsConnection.getClass().getMethod(strings[1]);
            location = (URL) getPhysicalFileMethod.invoke(vfsConnection);
         }
         catch (Throwable t) {
            throw new LanvotroException(strings[0] + location.toExternalForm() + strings[4] + t.getMessage());
         }
      }

      String jarFile = null;

      if (location != null) {
         String fileName = URLDecoder.decode(location.getFile());

         // if this is a URL to a jar-file entry, strip out the entry path and return just the jar file.
         int bangLocation = fileName.indexOf('!');
         if (bangLocation > 0) {
            // For file:/lib/app.jar!/com/x/Foo.class the part before '!' is file:/lib/app.jar, and
            // the ^file: regex removes the prefix, leaving /lib/app.jar.
            jarFile = fileName.substring(0, bangLocation).replaceAll(strings[2], "");
         }
         else {
            // try to find the end of 'classNamePath' within 'fileName' and strip 'classNamePath' too
            int i = fileName.indexOf(className.replace('.', '/') + strings[3]);
            if (i > 0) {
               jarFile = fileName.substring(0, i);
            }
         }

         if (jarFile != null) {
            jarFile = new File(jarFile).getAbsolutePath();
         }
      }
      return jarFile;
   }

   public static String getContainingDirectory(Class clazz) {
      String location = getLocation(clazz);

      if (location == null) {
         return null;
      }

      if (new File(location).isDirectory()) {
         return location;
      }

      // For a jar path this gives the directory that holds the jar.
      return new File(location).getParent();
   }

   public static File findJar(String entryName, File searchDir, List warns) {
      // searchDir must be an existing directory, as main checks before calling; list returns names
      // only, so each name is resolved against searchDir below.
      String[] fnames = searchDir.list(new JarFileFilter());
      File jarFile = null;
      // The loop ends as soon as jarFile is set, so the first matching file in list order wins.
      for (int i = 0; i < fnames.length && jarFile == null; i++) {
         File f = new File(searchDir, fnames[i]);
         if (f.isFile()) {
            try {
               ZipFile zipFile = new ZipFile(f);
               if (zipFile.getEntry(entryName) != null) {
                  jarFile = f;
               }
               zipFile.close();
            }
            catch (ZipException e) {
               warns.add(strings[13] + f.getAbsolutePath());
            }
            catch (IOException e) {
               warns.add(strings[12] + f.getAbsolutePath());
            }
         }
      }
      return jarFile;
   }

   public static void main(String[] args) {
      // args[0] is the entry name and args[1] the directory; exit code 1 means it does not exist
      // and 2 means it is not a directory.
      System.out.println(strings[8] + args[0] +  strings[10] + args[1]);
      File searchDirectory = new File(args[1]);
      if (!searchDirectory.exists()) {
         System.err.println(searchDirectory.getAbsolutePath() + strings[7]);
         System.exit(1);
      }
      else if (!searchDirectory.isDirectory()) {
         System.err.println(searchDirectory.getAbsoluteFile() + strings[11]);
         System.exit(2);
      }

      List warns = new ArrayList();
      File jarFile = findJar(args[0], searchDirectory, warns);
      if (jarFile == null) {
         System.out.println(strings[9]);
      }
      else {
         System.out.println(strings[6] + jarFile.getAbsolutePath());
      }
   }
   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x56;
      }
      return chars;
   }

   private static String decodeString(char[] chars) {
      int len = chars.length;
      for (int i = 0; len > i; i++) {
         chars[i] = (char) ((int) chars[i] ^ (i%5 == 3 ? 0x25 :i%5 == 2 ? 0x65 : i%5 == 1 ? 0x2e : i%5 == 0 ? 0x1c : 0x56));
      }
      return new String(chars).intern();
   }
}
