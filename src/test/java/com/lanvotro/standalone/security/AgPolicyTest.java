/*
 * Tests AgPolicy. A privileged action rethrows the action's own exception, and a thread tagged as
 * running user code gets sandboxed permissions while a trusted SecurityThread does not. The JUnit
 * policy widens with auxiliary and class path grants but the JUnit factory policy ignores
 * auxiliary ones, and a registered override decides checks. The default permission lists never
 * grant exit or setSecurityManager. Tests that install the policy or enable test-case checking
 * turn it off and drop the security manager in finally blocks, so later tests run unrestricted.
 */
package com.lanvotro.standalone.security;

import com.lanvotro.standalone.common.diagnostics.Reporter;

import java.io.File;
import java.io.FilePermission;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.PropertyPermission;
import java.util.function.Function;

import junit.framework.TestCase;

/**
 * Needs -Djava.security.manager=allow on Java 17 and later.
 */
public class AgPolicyTest extends TestCase {

	/**
	 * The path does not exist, so a granted access ends in FileNotFoundException while a denied
	 * one ends in AccessControlException; that lets results tell grant from denial.
	 */
	private static final String OUTSIDE = "/nonexistent-lanvotro-dir";

	public void testPrivilegedActionRethrowsItsOwnException() {
		final IOException thrown = new IOException("disk full");
		try {
			AgPolicy.doPrivilegedAction(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					throw thrown;
				}
			});
			fail();
		} catch (Exception e) {
			// The exception must arrive as the same instance, not wrapped in a
			// PrivilegedActionException.
			assertSame(thrown, e);
		}
	}

	public void testTaggedThreadIsSandboxedAndTrustedThreadIsNot() throws Exception {
		File dir = Files.createTempDirectory("agpolicy").toFile();
		File allowed = new File(dir, "allowed.txt");
		FileWriter writer = new FileWriter(allowed);
		writer.write("data");
		writer.close();
		String[] commands = { "read:" + allowed.getPath(), "write:" + OUTSIDE + "/out.txt", "exit",
				"read:" + OUTSIDE + "/in.txt", "init:" + OUTSIDE + "/init.txt" };

		// user code comes from its own class loader, which grants no exitVM of its own
		URL codeBase = usercode.SandboxedCode.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, the test class path is not visible to the parent, so
		// SandboxedCode is defined by this loader with its own code source.
		URLClassLoader loader = new URLClassLoader(new URL[] { codeBase }, ClassLoader.getPlatformClassLoader());
		Function code = (Function) loader.loadClass("usercode.SandboxedCode").getConstructor().newInstance();
		// Loading Init without initializing it delays its static initializer until the init
		// command reads Init.result inside the sandboxed thread.
		Class.forName("usercode.SandboxedCode$Init", false, loader);

		AgPolicy policy = AgPolicy.getJUnitSecurityPolicy();
		// Reads under OUTSIDE are granted, so sandboxed[3] is expected to fail only because the
		// file is missing.
		policy.addReadPermissionsForPath(OUTSIDE);
		Policy previous = Policy.getPolicy();
		AgPolicy.installPolicy(policy);
		AgPolicy.setEnableTestCasePolicy(true);
		String[] sandboxed;
		String[] trusted;
		try {
			sandboxed = runAll(true, code, commands);
			// Init's initializer runs once, during the sandboxed run, so the trusted run's fifth
			// result only repeats it and is not checked.
			trusted = runAll(false, code, commands);
		} finally {
			AgPolicy.setEnableTestCasePolicy(false);
			System.setSecurityManager(null);
			// The security manager is cleared before the previous policy is restored.
			Policy.setPolicy(previous);
			allowed.delete();
			dir.delete();
		}
		assertTrue(AgPolicy.isInstalled());
		assertSame(policy.getPreviousPolicy(), previous);
		assertEquals("ok", sandboxed[0]);
		// Writing outside the granted paths and the exit check are both denied for the tagged
		// thread.
		assertEquals("AccessControlException", sandboxed[1]);
		assertEquals("AccessControlException", sandboxed[2]);
		assertEquals("FileNotFoundException", sandboxed[3]);
		// a static initializer may do what is denied elsewhere, but never exit
		assertEquals("FileNotFoundException,AccessControlException", sandboxed[4]);
		assertEquals("ok", trusted[0]);
		// The trusted thread may write, so the write fails only because OUTSIDE does not exist,
		// and its exit check passes.
		assertEquals("FileNotFoundException", trusted[1]);
		assertEquals("ok", trusted[2]);
		// A denial is expected to be reported under security.violations with the sandboxed class
		// named.
		String reports = Reporter.filterByName("security.violations").toString();
		assertTrue(reports, reports.indexOf("SandboxedCode") >= 0);
	}

	private static String[] runAll(boolean tagged, final Function code, final String[] commands)
			throws InterruptedException {
		final String[] results = new String[commands.length];
		Runnable body = new Runnable() {
			public void run() {
				for (int i = 0; i < commands.length; i++) {
					results[i] = (String) code.apply(commands[i]);
				}
			}
		};
		Thread thread;
		if (tagged) {
			thread = new NamedThread(body);
			// The tag is the internal class name, method name and descriptor of apply, marking the
			// thread as running that user method.
			NamedThread.setTag(thread, "usercode/SandboxedCode.apply(Ljava/lang/String;)Ljava/lang/String;");
		} else {
			thread = new SecurityThread(body, "trusted");
		}
		thread.start();
		// Joining before returning ensures every result slot has been filled and is visible to
		// this thread.
		thread.join();
		return results;
	}

	public void testPoliciesWidenExceptJUnitFactory() {
		Permission extra = new RuntimePermission("lanvotro.extra");
		FilePermission onClasspath = new FilePermission(OUTSIDE + "/b/x.jar", "read");
		AgPolicy junit = AgPolicy.getJUnitSecurityPolicy();
		assertFalse(junit.getPermissions(AgPolicy.USER_CODE).implies(extra));
		assertFalse(junit.getPermissions(AgPolicy.USER_CODE).implies(onClasspath));
		junit.addAuxiliaryPermission(extra);
		// Two entries are joined with the platform path separator; the read grant is expected to
		// cover files below the second one, such as x.jar.
		junit.addReadPermissionsForClasspath(OUTSIDE + "/a" + File.pathSeparator + OUTSIDE + "/b");
		assertTrue(junit.getPermissions(AgPolicy.USER_CODE).implies(extra));
		assertTrue(junit.getPermissions(AgPolicy.USER_CODE).implies(onClasspath));
		// The auxiliary grant also holds for a null code source.
		assertTrue(junit.getPermissions((CodeSource) null).implies(extra));

		AgPolicy factory = AgPolicy.getJUnitFactorySecurityPolicy();
		factory.addAuxiliaryPermission(extra);
		// The factory policy keeps auxiliary permissions out of user code.
		assertFalse(factory.getPermissions(AgPolicy.USER_CODE).implies(extra));
	}

	public void testOverrideDecidesOnTheCurrentCollection() {
		final Permission asked = new RuntimePermission("lanvotro.override");
		final PermissionCollection[] seen = new PermissionCollection[1];
		AgPolicy policy = AgPolicy.getJUnitSecurityPolicy();
		assertFalse(policy.getPermissions(AgPolicy.USER_CODE).implies(asked));
		AgPolicy.registerSecurityOverride(new PermissionChecker() {
			public boolean implies(PermissionCollection pc, Permission p) {
				seen[0] = pc;
				return p == asked;
			}
		});
		AgPolicy.setEnableTestCasePolicy(true);
		try {
			// With the override registered and test-case checking on, the asked permission is
			// allowed though the collection alone does not imply it.
			assertTrue(policy.implies(new ProtectionDomain(AgPolicy.USER_CODE, null), asked));
		} finally {
			AgPolicy.registerSecurityOverride(null);
			AgPolicy.setEnableTestCasePolicy(false);
			System.setSecurityManager(null);
		}
		// The override receives the very collection that getPermissions returns, which also shows
		// getPermissions hands back the same instance for USER_CODE.
		assertSame(policy.getPermissions(AgPolicy.USER_CODE), seen[0]);
	}

	public void testDefaultSetsNeverGrantExitOrSecurityManager() {
		List lists[] = { DefaultPermissions.getDefaultPermissions(), DefaultPermissions.getAllPermissionsList(),
				DefaultPermissions.getDebugAwarePermissions() };
		// Both the numbered exitVM.1 and the bare exitVM name are checked, together with
		// setSecurityManager.
		Permission[] forbidden = { new RuntimePermission("exitVM.1"), new RuntimePermission("setSecurityManager"),
				new RuntimePermission("exitVM") };
		for (int i = 0; i < lists.length; i++) {
			PermissionsByClass set = new PermissionsByClass();
			set.addAll(lists[i]);
			for (int j = 0; j < forbidden.length; j++) {
				assertFalse(forbidden[j].toString(), set.implies(forbidden[j]));
			}
			// Each list still grants ordinary reads such as user.name, so the lists are not just
			// empty.
			assertTrue(set.implies(new PropertyPermission("user.name", "read")));
		}
		PermissionCollection collection = DefaultPermissions.getDefaultPolicyCollection();
		assertTrue(collection.isReadOnly());
		assertFalse(collection.implies(new RuntimePermission("exitVM.0")));
	}
}
