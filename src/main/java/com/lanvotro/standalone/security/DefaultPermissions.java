/*
 * Builds permission sets as fresh lists of Permission objects assembled from layers. The base
 * layer holds security property reads, a few runtime, network and audio rights, and local socket
 * access. The extended layer holds AWT, runtime, reflection, SSL, auth and similar rights, plus
 * read or write access to devices and to class path, temp and home directories. A separate layer
 * grants read on all files. Each public method picks and orders the layers, and
 * getDefaultPolicyCollection also packs its list into a read-only Permissions. Names and actions
 * come from the shared strings table, and paths are read from SystemInfo on every call.
 */
package com.lanvotro.standalone.security;

import com.lanvotro.standalone.common.util.SystemInfo;

import java.awt.AWTPermission;
import java.io.FilePermission;
import java.io.SerializablePermission;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyPermission;
import java.util.logging.LoggingPermission;

import javax.net.ssl.SSLPermission;
import javax.security.auth.AuthPermission;
import javax.security.auth.PrivateCredentialPermission;
import javax.security.auth.kerberos.DelegationPermission;
import javax.sound.sampled.AudioPermission;

/**
 * Builds lists and collections of default permissions.
 */
public class DefaultPermissions {

    /**
     * Names and actions are referenced purely by position, e.g. strings[0] is "read", strings[1]
     * "/-", strings[3] "read,write,delete" and strings[46] "read,write". Inserting or removing an
     * entry shifts every later index used below, so new entries belong at the end.
     */
    private static String[] strings = { "read", "/-", "tmpDir",
            "read,write,delete", "<<ALL FILES>>",
            "connect,resolve", "play", "setIO", "shutdownHooks",
            "createSecurityManager", "localhost",
            "specifyStreamHandler", "closeClassLoader", "127.0.0.1",
            "selectorProvider", "accessClassInPackage.*",
            "getenv.*", "setHostnameVerifier",
            "doAsPrivileged",
            "getCookieHandler",
            "toolkitModality",
            "loadLibrary.*", "* * \"*\"",
            "destroyCredential", "writeFileDescriptor",
            "getLoginConfiguration", "setFactory", "defineClassInPackage.*",
            "stopThread", "createClassLoader", "createAccessControlContext",
            "modifyPublicCredentials", "readFileDescriptor",
            "charsetProvider", "\"*\" \"*\"",
            "createLoginConfiguration.*",
            "usePolicy",
            "getSubjectFromDomainCombiner", "getClassLoader",
            "suppressAccessChecks", "setDefaultUncaughtExceptionHandler",
            "preferences", "getProxySelector",
            "refreshLoginConfiguration",
            "getFileSystemAttributes", "doAs", "read,write",
            "enableSubstitution", "getSSLSessionContext", "setReadOnly",
            "getProtectionDomain", "enableContextClassLoaderOverride",
            "setContextClassLoader", "modifyThread",
            "refreshCredential", "modifyThreadGroup",
            "modifyPrivateCredentials", "control",
            "accessEventQueue", "setLoginConfiguration",
            "accessClipboard", "showWindowWithoutWarningBanner",
            "enableSubclassImplementation", "getStackTrace",
            "getSubject", "setLog", "queuePrintJob",
            "setDefaultSSLContext", "modifyPrincipals",
            "accessDeclaredMembers", "createLoginContext.*",
            "setWindowAlwaysOnTop", "/dev/urandom", "/dev/random" };

    /**
     * Grants read on every file through the "<<ALL FILES>>" name; only getAllPermissionsList and
     * getDefaultPolicyCollection include it.
     */
    private static void addFilePermission(List permissions) {
        permissions.add(new FilePermission(strings[4], strings[0]));
    }

    private static void addBasePermissions(List permissions) {
        permissions.add(new SecurityPermission("getProperty.*"));
        permissions.add(new RuntimePermission(strings[7]));
        permissions.add(new RuntimePermission(strings[12]));
        permissions.add(new NetPermission(strings[11]));
        permissions.add(new AudioPermission(strings[6]));
        permissions.add(new AgSocketPermission(strings[10], strings[5]));
        permissions.add(new AgSocketPermission(strings[13], strings[5]));
        permissions.add(new RuntimePermission(strings[8]));
        permissions.add(new RuntimePermission(strings[9]));
    }

    /**
     * Adds the AWT and runtime rights first, then the file paths. Callers that want only the
     * non-path rights, such as getDefaultPolicyCollection, call addAwtAndRuntimePermissions
     * directly.
     */
    private static void addExtendedPermissions(List permissions) {
        addAwtAndRuntimePermissions(permissions);
        addPathPermissions(permissions);
    }

    /**
     * Adds the non-file rights of the extended layer, with the index choosing the name. For
     * example, strings[39] gives ReflectPermission "suppressAccessChecks", and strings[46] gives
     * PropertyPermission "*" read and write on every system property.
     */
    private static void addAwtAndRuntimePermissions(List permissions) {
        permissions.add(new SecurityPermission(strings[30]));
        permissions.add(new AWTPermission(strings[61]));
        permissions.add(new AWTPermission(strings[58]));
        permissions.add(new AWTPermission(strings[60]));
        permissions.add(new AWTPermission(strings[71]));
        permissions.add(new AWTPermission(strings[20]));
        permissions.add(new SerializablePermission(strings[62]));
        permissions.add(new SerializablePermission(strings[47]));
        permissions.add(new ReflectPermission(strings[39]));
        permissions.add(new RuntimePermission(strings[29]));
        permissions.add(new RuntimePermission(strings[38]));
        permissions.add(new RuntimePermission(strings[52]));
        permissions.add(new RuntimePermission(strings[51]));
        permissions.add(new RuntimePermission(strings[26]));
        permissions.add(new RuntimePermission(strings[53]));
        permissions.add(new RuntimePermission(strings[28]));
        permissions.add(new RuntimePermission(strings[55]));
        permissions.add(new RuntimePermission(strings[50]));
        permissions.add(new RuntimePermission(strings[32]));
        permissions.add(new RuntimePermission(strings[24]));
        permissions.add(new RuntimePermission(strings[69]));
        permissions.add(new RuntimePermission(strings[66]));
        permissions.add(new RuntimePermission(strings[63]));
        permissions.add(new RuntimePermission(strings[40]));
        permissions.add(new RuntimePermission(strings[41]));
        permissions.add(new NetPermission(strings[42]));
        permissions.add(new NetPermission(strings[19]));
        permissions.add(new SQLPermission(strings[65]));
        permissions.add(new PropertyPermission("*", strings[46]));
        permissions.add(new LoggingPermission(strings[57], null));
        permissions.add(new SSLPermission(strings[67]));
        permissions.add(new SSLPermission(strings[17]));
        permissions.add(new SSLPermission(strings[48]));
        permissions.add(new AuthPermission(strings[45]));
        permissions.add(new AuthPermission(strings[18]));
        permissions.add(new AuthPermission(strings[64]));
        permissions.add(new AuthPermission(strings[37]));
        permissions.add(new AuthPermission(strings[49]));
        permissions.add(new AuthPermission(strings[68]));
        permissions.add(new AuthPermission(strings[31]));
        permissions.add(new AuthPermission(strings[56]));
        permissions.add(new AuthPermission(strings[54]));
        permissions.add(new AuthPermission(strings[23]));
        permissions.add(new AuthPermission(strings[70]));
        permissions.add(new AuthPermission(strings[25]));
        permissions.add(new AuthPermission(strings[59]));
        permissions.add(new RuntimePermission(strings[44]));
        permissions.add(new AuthPermission(strings[35]));
        permissions.add(new AuthPermission(strings[43]));
        // PrivateCredentialPermission needs a name made of a credential class, a principal class
        // and a quoted principal name, all wildcards here, with "read" as its only action.
        permissions.add(new PrivateCredentialPermission(strings[22], strings[0]));
        // DelegationPermission takes two quoted principal names, and both are wildcards here.
        permissions.add(new DelegationPermission(strings[34]));
        permissions.add(new RuntimePermission(strings[16]));
        permissions.add(new RuntimePermission(strings[21]));
        permissions.add(new RuntimePermission(strings[15]));
        permissions.add(new RuntimePermission(strings[27]));
        permissions.add(new RuntimePermission(strings[33]));
        permissions.add(new RuntimePermission(strings[14]));
        permissions.add(new RuntimePermission(strings[36]));
    }

    /**
     * Grants read on the two random devices, read and write on the temp directory name, and read,
     * write and delete on its '/-' form. It then grants read on the class path, boot class path,
     * temp and home directories.
     */
    private static void addPathPermissions(List permissions) {
        permissions.add(new FileAccessPermission(strings[73], strings[0]));
        permissions.add(new FileAccessPermission("", strings[0]));
        permissions.add(new FileAccessPermission(strings[72], strings[0]));
        // Uses SystemInfo.tmpDirName here, while addTmpDirPermissions uses the absolute path of
        // SystemInfo.tmpDir, so both spellings are granted if they differ.
        permissions.add(new FileAccessPermission(SystemInfo.tmpDirName, strings[46]));
        permissions.add(new FileAccessPermission(SystemInfo.tmpDirName + strings[1], strings[3]));
        addClassPathPermissions(permissions);
        addBootClassPathPermissions(permissions);
        addTmpDirPermissions(permissions);
        addHomeDirPermissions(permissions);
    }

    /**
     * Each entry gets read on itself and on its '/-' form. Empty entries, such as those left by a
     * doubled path separator, are skipped because they would yield a bare "/-" name.
     */
    private static void addClassPathPermissions(List permissions) {
        String[] classPathEntries = SystemInfo.classPathEntries;
        for (int i = 0; i < classPathEntries.length; i++) {
            if (classPathEntries[i].length() == 0) continue;
            permissions.add(new FileAccessPermission(classPathEntries[i], strings[0]));
            permissions.add(new FileAccessPermission(classPathEntries[i] + strings[1], strings[0]));
        }
    }

    /**
     * Applies the same rule as the class path to the boot class path entries.
     */
    private static void addBootClassPathPermissions(List permissions) {
        String[] bootClassPathEntries = SystemInfo.bootClassPathEntries;
        for (int i = 0; i < bootClassPathEntries.length; i++) {
            if (bootClassPathEntries[i].length() == 0) continue;
            permissions.add(new FileAccessPermission(bootClassPathEntries[i], strings[0]));
            permissions.add(new FileAccessPermission(bootClassPathEntries[i] + strings[1], strings[0]));
        }
    }

    /**
     * Grants read only; write access to the temp area comes from the tmpDirName grants in
     * addPathPermissions.
     */
    private static void addTmpDirPermissions(List permissions) {
        permissions.add(new FileAccessPermission(SystemInfo.tmpDir.getAbsolutePath(), strings[0]));
        permissions.add(new FileAccessPermission(SystemInfo.tmpDir.getAbsolutePath() + strings[1], strings[0]));
    }

    /**
     * Grants read on the home directory and its '/-' form; no write access is granted there.
     */
    private static void addHomeDirPermissions(List permissions) {
        permissions.add(new FileAccessPermission(SystemInfo.homeDir.getAbsolutePath(), strings[0]));
        permissions.add(new FileAccessPermission(SystemInfo.homeDir.getAbsolutePath() + strings[1], strings[0]));
    }

    /**
     * Do not use this on frequent calls, it regenerates everything.
     */
    public static List getDebugAwarePermissions() {
        // With debugging off, this equals getFullPermissions. With it on, the base layer is left
        // out, so the list holds only the extended rights and path grants.
        if (!SystemInfo.isDebugEnabled) {
            return DefaultPermissions.getFullPermissions();
        } else {
            ArrayList base = new ArrayList();
            addExtendedPermissions(base);
            return base;
        }
    }

    /**
     * Returns the same list as getFullPermissions, built anew on each call.
     */
    public static List getDefaultPermissions() {
        return getFullPermissions();
    }

    /**
     * Returns the extended and the base permissions.
     */
    public static List getFullPermissions() {
        // Adds the extended layer, then the base layer; the result has no read-on-all-files grant.
        ArrayList base = new ArrayList();
        addExtendedPermissions(base);
        addBasePermissions(base);
        return base;
    }

    /**
     * Returns the full permissions plus read on all files, appended last.
     */
    public static List getAllPermissionsList() {
        ArrayList base = new ArrayList();
        addExtendedPermissions(base);
        addBasePermissions(base);
        addFilePermission(base);
        return base;
    }

    /**
     * Returns a read-only permission collection with the base, file, AWT and
     * runtime permissions and a temp dir permission.
     */
    public static PermissionCollection getDefaultPolicyCollection() {
        // Unlike getFullPermissions, this adds no path grants. Temp access comes instead from one
        // TempDirPermission with "read,write,delete", whose "tmpDir" name is only a label.
        List base = new ArrayList();
        addBasePermissions(base);
        addFilePermission(base);
        addAwtAndRuntimePermissions(base);
        base.add(new TempDirPermission(strings[2], strings[3]));
        // Permissions files each entry under the collection its class supplies, so
        // AgSocketPermission entries land in a HashPermissionCollection.
        Permissions permissions = new Permissions();
        for (Iterator iter = base.iterator(); iter.hasNext();) {
            Permission permission = (Permission) iter.next();
            permissions.add(permission);
        }
        // Once the collection is read-only, any later add on it throws SecurityException.
        permissions.setReadOnly();
        return permissions;
    }

    /**
     * Holds one AllPermission, which implies every check; the collection is left writable.
     */
    public static Permissions getAllPermissionCollection() {
        Permissions permissions = new Permissions();
        permissions.add(new AllPermission());
        return permissions;
    }

    // Decodes the obfuscated string constants.
    private static char[] toXorChars(String toXor) {
    	char[] xorBytes = toXor.toCharArray();
    	if (xorBytes.length < 2) xorBytes[0] ^= 67;
    	return xorBytes;
    }
    
    private static String xorDecode(char[] xored) {
    	for (int i = 0, anz = xored.length; i < anz; i++) {
    		xored[i] ^= i % 5 == 0 ? 58 : i % 5 == 1 ? 1 : i % 5 == 2 ? 8 : i % 5 == 3 ? 106 : 67;
    	}
    	return new String(xored).intern();
    }


}
