/*
 * Serves as the JVM security Policy for code under test and grants one of four permission sets,
 * chosen by a type tag given at construction. The constructor wraps whatever policy was installed
 * before it, unwrapping nested instances, and builds the chosen set at once. implies is the check
 * path. A per-thread privileged flag or disabled enforcement grants everything. Otherwise
 * getCurrentPermissions picks the restricted set or a full set by thread kind and code source, and
 * a denial stands only when CheckPermissionAction reports it. Reported violations are stored in a
 * static set, so each distinct violation is logged once across all instances.
 */
package com.lanvotro.standalone.security;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.standalone.common.diagnostics.DiagnosticMessages;
import com.lanvotro.standalone.common.diagnostics.Reporter;
import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;
import com.lanvotro.standalone.common.util.EscapeUtil;
import com.lanvotro.standalone.common.util.ProfileRegistry;
import com.lanvotro.standalone.common.util.SystemInfo;
import com.lanvotro.standalone.common.util.TimingTracker;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AgPolicy extends java.security.Policy implements NoObfuscation {
    /**
     * Marker code source: only this exact object, compared by identity, receives the restricted
     * set in getPermissions(CodeSource).
     */
    public static final CodeSource USER_CODE;
    private static final Object AGITATION_SECURITY_POLICY;
    private static final Object JUNIT_FACTORY_SECURITY_POLICY;
    private static final Object JUNIT_SECURITY_POLICY;
    private static final Object TESTGEN_SECURITY_POLICY;

    /**
     * Built once per instance by one of the get*Permissions methods and then reused, so later read
     * or auxiliary permissions are added to this same collection.
     */
    private PermissionsByClass currentPermissions = null;
    public final Object type;
    /**
     * The previously installed policy; the constructor ensures it is never itself an AgPolicy.
     */
    private final Policy policy;
    private List readPermissions = new ArrayList();
    private static boolean isWasherEnabled;
    private static boolean isTestCaseEnabled;

    /**
     * Shared by all instances and guarded by synchronizing on itself in reportDenial.
     */
    private static final Set reportedViolations = new HashSet();

    static boolean isInstalled = false;
    /**
     * When set, it decides every non-privileged check for all instances in place of the
     * collection's own implies.
     */
    private static PermissionChecker override = null;
    private static ThreadLocal privilegedFlag;

    private static String[] policyStrings = new String[] {
        "java.",
        "sun.",
        "javax.",
        "com.lanvotro.",
        "AgPolicy.implies",
        "security",
        "Installing security policy: ",
        "Auxiliary permission ",
        " ignored: this security policy does not accept additional permissions",
        "Unknown security policy type",
        "setSecurityManager",
        "exitVM",
        "()",
        "Security violation",
        "<none>",
        "Security violation: ",
        "security.violation",
        "security.violations",
        "Permission denied to non-user code",
        "<clinit>",
        "unknown.Unknown.unknown()",
        "/-",
        "read" };


    static {
        AGITATION_SECURITY_POLICY = "agitation";
        JUNIT_FACTORY_SECURITY_POLICY = "junitfactory";
        JUNIT_SECURITY_POLICY = "junit";
        TESTGEN_SECURITY_POLICY = "testgen";
        try {
            USER_CODE = new CodeSource(new URL("file:/lanvotro/usercode/"), (Certificate[]) null);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        privilegedFlag = new ThreadStateLocal();
    }

    /**
     * In debug mode the type is forced to the JUnit factory tag, whatever was requested. The tag
     * is later compared with == against the static constants, so the constructor relies on getting
     * one of those exact objects from the factory methods.
     */
    private AgPolicy(Object type) {
        if (SystemInfo.isDebugEnabled) {
            this.type = JUNIT_FACTORY_SECURITY_POLICY;
        } else {
            this.type = type;
        }

        Policy basePolicy = (Policy) AccessController.doPrivileged(new GetPolicyAction(this));
        // Unwrapping keeps chains of AgPolicy from building up when a policy is installed over an
        // earlier one.
        while (basePolicy instanceof AgPolicy) {
            basePolicy = ((AgPolicy) basePolicy).policy;
        }
        policy = basePolicy;

        if (this.type == JUNIT_FACTORY_SECURITY_POLICY) {
            getJUnitFactoryPermissions();
        } else if (this.type == AGITATION_SECURITY_POLICY) {
            getAgitationPermissions();
        } else if (this.type == JUNIT_SECURITY_POLICY) {
            getJUnitPermissions();
        } else if(this.type == TESTGEN_SECURITY_POLICY){
            getTestGenPermissions();
        }
        refresh();
    }

    public static AgPolicy getLanvotroOneSecurityPolicy() {
        return new AgPolicy(AGITATION_SECURITY_POLICY);
    }

    public static AgPolicy getJUnitFactorySecurityPolicy() {
        return new AgPolicy(JUNIT_FACTORY_SECURITY_POLICY);
    }

    public static AgPolicy getJUnitSecurityPolicy() {
        return new AgPolicy(JUNIT_SECURITY_POLICY);
    }
    
    public static AgPolicy getTestGenSecurityPolicy() {
        return new AgPolicy(TESTGEN_SECURITY_POLICY);
    }

    /**
     * Adds two read permissions: one for the path itself and one for the path with "/-" appended.
     */
    private static void addReadPermissions(PermissionCollection permissions, String path) {
        permissions.add(new FileAccessPermission(path, policyStrings[22]));
        permissions.add(new FileAccessPermission(path + (policyStrings[21]), policyStrings[22]));
    }

    /**
     * Each getter returns the cached collection if one exists, so only the first call for an
     * instance picks which DefaultPermissions set is used.
     */
    private PermissionCollection getAgitationPermissions() {
        if (currentPermissions != null) {
            return currentPermissions;
        }
        currentPermissions = new PermissionsByClass();
        currentPermissions.addAll(DefaultPermissions.getAllPermissionsList());
        currentPermissions.addAll(readPermissions);
        return currentPermissions;
    }

    private PermissionCollection getJUnitFactoryPermissions() {
        if (currentPermissions != null) {
            return currentPermissions;
        }
        currentPermissions = new PermissionsByClass();
        currentPermissions.addAll(DefaultPermissions.getDebugAwarePermissions());
        currentPermissions.addAll(readPermissions);
        return currentPermissions;
    }

    private PermissionCollection getJUnitPermissions() {
        if (currentPermissions != null) {
            return currentPermissions;
        }
        currentPermissions = new PermissionsByClass();
        currentPermissions.addAll(DefaultPermissions.getDefaultPermissions());
        currentPermissions.addAll(readPermissions);
        return currentPermissions;
    }
    
    private PermissionCollection getTestGenPermissions() {
        if (currentPermissions != null) {
            return currentPermissions;
        }
        currentPermissions = new PermissionsByClass();
        currentPermissions.addAll(DefaultPermissions.getFullPermissions());
        currentPermissions.addAll(readPermissions);
        return currentPermissions;
    }

    /**
     * Splits on the platform separator; for example, "a.jar:lib" on Unix yields two paths and four
     * permissions. currentPermissions must already exist, which the constructor ensures for the
     * four known types.
     */
    public void addReadPermissionsForClasspath(String classpath) {
        String[] paths = classpath.split(File.pathSeparator);
        for (int i = 0; i < paths.length; i++) {
            addReadPermissions(currentPermissions, paths[i]);
        }
    }

    public void addReadPermissionsForPath(String path) {
        addReadPermissions(currentPermissions, path);
    }

    /**
     * Code sources other than USER_CODE get the full collection from DefaultPermissions.
     */
    public PermissionCollection getPermissions(CodeSource codesource) {
        if (codesource == USER_CODE) {
            return getPermissions();
        }
        return DefaultPermissions.getAllPermissionCollection();
    }

    /**
     * && binds tighter than ||. A privileged block, a SecurityThread or an untagged NamedThread
     * gets the full set. A tagged NamedThread, or USER_CODE on any other thread, gets the
     * restricted set, and everything else gets the full set again.
     */
    public PermissionCollection getCurrentPermissions(CodeSource codesource) {
        Thread current = Thread.currentThread();
        if (inPrivilegedBlock() || current instanceof SecurityThread || current instanceof NamedThread
                && !NamedThread.hasTag(current)) {
            return DefaultPermissions.getAllPermissionCollection();
        } else if (current instanceof NamedThread && NamedThread.hasTag(current) || codesource == USER_CODE) {
            return getPermissions();
        } else {
            return DefaultPermissions.getAllPermissionCollection();
        }
    }

    public PermissionCollection getPermissions(ProtectionDomain protectiondomain) {
        return getPermissions(protectiondomain.getCodeSource());
    }
    
     public Policy getPreviousPolicy() {
        return policy;
    }
      
    /**
     * The privileged check comes first, so privileged and unenforced calls skip both the profiling
     * and the timing.
     */
    public boolean implies(ProtectionDomain domain, Permission permission) {
        if (inPrivilegedBlock()) {
            return true;
        }
        int tokenId = TimingTracker.begin(policyStrings[4]);
        try {
            // Profiling is keyed by the permission's class name and stopped in the finally block,
            // so every exit path after this line closes it.
            ProfileRegistry.getProfile(permission.getClass().getName());
            boolean isImplied;

            PermissionCollection currentPermissions = getCurrentPermissions(domain.getCodeSource());
            if (override != null) {
                isImplied = override.implies(currentPermissions, permission);
            } else {
                isImplied = currentPermissions.implies(permission);
            }

            if (isImplied) {
                return isImplied;
            }

            // deny only if the violation gets reported
            boolean reported = ((Boolean) doPrivilegedAction(new CheckPermissionAction(this, permission)))
                    .booleanValue();
            return !reported;
        } finally {
            ProfileRegistry.stopProfile(permission.getClass().getName());
            TimingTracker.end(tokenId);
        }
    }

    /**
     * Returns false, so the permission is allowed, when any frame is a static initializer, unless
     * debug is on or the permission is one that is never granted. Returns true for every denial
     * that is reported or was already reported.
     */
    boolean reportDenial(Permission permission) {
        // The exception is created only to capture the stack; frame 0 is this method.
        Exception stackTraceSource = new Exception(policyStrings[13]);
        StackTraceElement[] stack = stackTraceSource.getStackTrace();

        if (!SystemInfo.isDebugEnabled && !isNeverGranted(permission)) {
            for (int i = 0; i < stack.length; i++) {
                if (policyStrings[19].equals(stack[i].getMethodName())) {
                    return false;
                }
            }
        }

        MethodSignature faultedSignature = new MethodSignature(policyStrings[20]);

        String violationString = permission.toString();
        int lineNumber = 0;
        if (stack != null && stack.length > 0) {
            StackTraceElement element = stack[0];
            // Leaves element at the first frame whose class is user code, or at the last frame
            // when none is.
            for (int i = 1; i < stack.length; i++) {
                if (isUser(element.getClassName())) {
                    break;
                }

                element = stack[i];
            }

            if (!(element.getClassName() == null) && !(element.getMethodName() == null)) {
                faultedSignature = new MethodSignature(element.getClassName() + '.' + element.getMethodName()
                        + policyStrings[12]);
                if (element.getLineNumber() > 0) {
                    lineNumber = element.getLineNumber();
                }
                violationString = faultedSignature.toString() + ' ' + permission;
            }
        }

        // A repeat of a violation already in the set is still denied but not logged again.
        synchronized (reportedViolations) {
            if (reportedViolations.contains(violationString)) {
                return true;
            }
            reportedViolations.add(violationString);

            // Only violations whose faulting frame is user code reach the diagnostic report and
            // the console; the rest are logged at FINE with the captured stack.
            if (isUser(faultedSignature.getOwner().toString())) {
                String permissionFragment;
                if (permission.getActions() != null && permission.getActions().length() != 0) {
                    permissionFragment = permission.getActions() + ' '
                            + EscapeUtil.escapeUnicode(permission.getName());
                } else {
                    permissionFragment = EscapeUtil.escapeUnicode(permission.getName());
                }
                String tag = NamedThread.getTag(Thread.currentThread());
                String tagName;
                if (tag == null) {
                    tagName = policyStrings[14];
                } else {
                    tagName = MethodSignature.parse(tag).toString();
                }

                String denialMessage = DiagnosticMessages.formatMessage(policyStrings[16], new Object[] {
                        TypeRef.ofClass(permission.getClass()).getLeafName(), permissionFragment,
                        faultedSignature.getOwner(), faultedSignature.getName(), new Integer(lineNumber), tagName });
                Reporter.of(policyStrings[17], faultedSignature).appendText(denialMessage);
                LoggingConfig.getConsoleLogger().info(policyStrings[15] + denialMessage);
            } else {
                LoggingConfig.getLogger(policyStrings[5]).log(CustomLevel.FINE, policyStrings[18], stackTraceSource);
            }

        }
        return true;
    }

    /**
     * Names starting with the exitVM prefix, or exactly setSecurityManager, are never allowed
     * through the static-initializer exemption in reportDenial.
     */
    private boolean isNeverGranted(Permission permission) {
        return permission instanceof RuntimePermission
                && (permission.getName().startsWith(policyStrings[11]) || policyStrings[10].equals(permission
                        .getName()));
    }

    /**
     * Any class outside the java., javax., sun. and com.lanvotro. prefixes counts as user code.
     */
    private static boolean isUser(String className) {
        return !(className.startsWith(policyStrings[0])
                || className.startsWith(policyStrings[3])
                || className.startsWith(policyStrings[1]) || className
                .startsWith(policyStrings[2]));
    }

    public void refresh() {
        policy.refresh();
    }

    public void setAuxiliaryPermissions(PermissionCollection newPermissions) {
        for (Enumeration e = newPermissions.elements(); e.hasMoreElements();) {
            addAuxiliaryPermission((Permission) e.nextElement());
        }
    }

    /**
     * Ignored with a warning in debug mode or for the JUnit factory type; otherwise added to the
     * cached collection, which is built first if needed.
     */
    public void addAuxiliaryPermission(Permission permission) {
        if (!(SystemInfo.isDebugEnabled || type.equals(JUNIT_FACTORY_SECURITY_POLICY))) {
            if (currentPermissions == null) {
                getPermissions();
            }
            currentPermissions.add(permission);
        } else {
            LoggingConfig.getLogger(policyStrings[5]).warning(
                    policyStrings[7] + permission + policyStrings[8]);
        }
    }

    /**
     * Dispatches with equals, unlike the constructor's identity checks. An unknown type throws, so
     * an instance built with any other tag fails on its first permission lookup.
     */
    private PermissionCollection getPermissions() {
        if (type.equals(TESTGEN_SECURITY_POLICY)) {
            return getTestGenPermissions();
        } else if (type.equals(AGITATION_SECURITY_POLICY)) {
            return getAgitationPermissions();
        } else if (type.equals(JUNIT_SECURITY_POLICY)) {
            return getJUnitPermissions();
        } else if (type.equals(JUNIT_FACTORY_SECURITY_POLICY)) {
            return getJUnitFactoryPermissions();
        } else {
            throw new RuntimeException(policyStrings[9]);
        }
    }

    /**
     * Restores the earlier flag value instead of clearing it, so nested privileged actions leave
     * the outer block still privileged.
     */
    public static Object doPrivilegedAction(PrivilegedAction action) {
        boolean origFlag = isPrivilegedFlagSet();
        try {
            setPrivilegedFlag(true);
            return action.run();
        } finally {
            setPrivilegedFlag(origFlag);
        }
    }

    public static Object doPrivilegedAction(PrivilegedExceptionAction action) throws Exception {
        boolean origFlag = isPrivilegedFlagSet();
        try {
            setPrivilegedFlag(true);
            return action.run();
        } catch (Exception e) {
            throw e;
        } finally {
            setPrivilegedFlag(origFlag);
        }
    }

    /**
     * A GuardedSecurityManager is installed only if none is present; turning the flag off leaves
     * any installed manager in place.
     */
    public static void setEnableWasherPolicy(boolean enableWasherPolicy) {
        isWasherEnabled = enableWasherPolicy;
        if (enableWasherPolicy && System.getSecurityManager() == null) {
            System.setSecurityManager(new GuardedSecurityManager());
        }
    }

    public static void setEnableTestCasePolicy(boolean enableTestCasePolicy) {
        isTestCaseEnabled = enableTestCasePolicy;
        if (enableTestCasePolicy && System.getSecurityManager() == null) {
            System.setSecurityManager(new GuardedSecurityManager());
        }
    }

    /**
     * Enforcement is off unless the washer or test-case policy is enabled; with either on, only a
     * set per-thread flag bypasses checks.
     */
    public static boolean inPrivilegedBlock() {
        return !isWasherEnabled && !isTestCaseEnabled || isPrivilegedFlagSet();
    }

    public static void installPolicy(AgPolicy policy) {
        LoggingConfig.getLogger(policyStrings[5]).info(
                policyStrings[6] + policy.type);
        // The policy is set inside a privileged action, so this instance's own checks cannot
        // refuse its installation.
        doPrivilegedAction(new SetPolicyAction(policy));
    }

    public static void registerSecurityOverride(PermissionChecker checker) {
        AgPolicy.override = checker;
    }

    public static boolean isInstalled() {
        return isInstalled;
    }

    private static boolean isPrivilegedFlagSet() {
        // Casts the per-thread value, so the ThreadLocal has to supply a ThreadFlag for every
        // thread.
        ThreadFlag flag = (ThreadFlag) privilegedFlag.get();
        return flag.active;
    }

    private static void setPrivilegedFlag(boolean active) {
        ThreadFlag flag = (ThreadFlag) privilegedFlag.get();
        // Changes the thread's flag object in place rather than calling set, so the same object
        // carries the state for the whole life of the thread.
        flag.active = active;
    }

    private static char[] toPolicyChars(String s) {
        char[] value = s.toCharArray();
        if (value.length < 2) {
            value[0] ^= (char) 042;
        }
        return value;
    }

    private static String fromPolicyChars(char[] s) {
        for (int i = 0, length = s.length; i < length; i += 1) {
            char ch = s[i];
            switch (i % 5) {
                case 0:
                    ch ^= (char) 050;
                    break;
                case 1:
                    ch ^= (char) 0177;
                    break;
                case 2:
                    ch ^= (char) 043;
                    break;
                case 3:
                    ch ^= (char) 074;
                    break;
                default:
                    ch ^= (char) 042;
                    break;
            }
            s[i] = ch;
        }
        return new String(s).intern();
    }
}
