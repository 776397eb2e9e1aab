/*
 * Checks FileAccessPermission against java.io.FilePermission on the same patterns, then its
 * wildcards that stay inside one path segment unless doubled. It also covers action checks in a
 * collection, the empty path, drive-letter detection and the temp-dir rule of TempDirPermission.
 * Last, PermissionsByClass is checked with JDK socket and file permissions.
 */
package com.lanvotro.standalone.security;

import com.lanvotro.standalone.common.util.SystemInfo;

import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.nio.file.Files;

import junit.framework.TestCase;

public class FileAccessPermissionTest extends TestCase {

	private String dir;

	protected void setUp() throws Exception {
		// The canonical path keeps links in the temp location from making the two permission types
		// compare different strings.
		dir = Files.createTempDirectory("fap").toFile().getCanonicalPath();
	}

	protected void tearDown() {
		new File(dir).delete();
	}

	public void testPatternImpliesWhatItsFilePermissionTwinImplies() {
		String[] patterns = { "<<ALL FILES>>", dir + "/*", dir + "/-", dir + "/a.txt", dir, "/*" };
		String[] paths = { dir, dir + "/a.txt", dir + "/b.txt", dir + "/sub/a.txt", dir + "2/a.txt", "/elsewhere" };
		for (int i = 0; i < patterns.length; i++) {
			FileAccessPermission ours = new FileAccessPermission(patterns[i], "read,write");
			FilePermission twin = new FilePermission(patterns[i], "read,write");
			for (int j = 0; j < paths.length; j++) {
				FilePermission wanted = new FilePermission(paths[j], "read");
				assertEquals(patterns[i] + " -> " + paths[j], twin.implies(wanted), ours.implies(wanted));
			}
		}
	}

	public void testWildcardsStayWithinOneSegmentUnlessDoubled() {
		FileAccessPermission txt = new FileAccessPermission(dir + "/*.txt", "read");
		assertTrue(txt.implies(new FilePermission(dir + "/a.txt", "read")));
		assertFalse(txt.implies(new FilePermission(dir + "/sub/a.txt", "read")));
		// *.txt matches a.txt directly in dir, but neither a file one folder down nor another
		// extension.
		assertFalse(txt.implies(new FilePermission(dir + "/a.log", "read")));
		// ** crosses separators, so it reaches dir/sub/a.txt.
		FileAccessPermission deep = new FileAccessPermission("**.txt", "read");
		assertTrue(deep.implies(new FilePermission(dir + "/sub/a.txt", "read")));
	}

	public void testActionsMustAllBeGranted() {
		FileAccessPermissionCollection collection = new FileAccessPermissionCollection();
		collection.add(new FileAccessPermission(dir + "/-", "read"));
		FileAccessPermission readWrite = new FileAccessPermission(dir + "/a.txt", "write,read");
		assertFalse(collection.implies(readWrite));
		collection.add(new FileAccessPermission(dir + "/*", "write"));
		// Read comes from the recursive entry and write from the direct-children entry, so both
		// actions are implied only once both entries are present.
		assertTrue(collection.implies(readWrite));
		// No entry grants delete.
		assertFalse(collection.implies(new FileAccessPermission(dir + "/a.txt", "delete")));
		try {
			// An unknown action name is rejected at construction.
			new FileAccessPermission(dir, "chmod");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	public void testEmptyPathMeansCurrentDirectory() {
		FileAccessPermission current = new FileAccessPermission("", "read");
		// The empty pattern is matched against the absolute path of the working directory.
		assertTrue(current.implies(new FilePermission(new File("").getAbsolutePath(), "read")));
	}

	public void testDriveLetterOfAOneCharacterPath() {
		// A one-character path such as "." is too short to start with a drive letter, while "a:/x"
		// does.
		assertFalse(FileAccessPermission.isDriveLetter("."));
		assertTrue(FileAccessPermission.isDriveLetter("a:/x"));
	}

	public void testTempDirPermissionKeepsTheDirectoryItself() {
		TempDirPermission temp = new TempDirPermission("tmpDir", "read,write,delete");
		String appDir = SystemInfo.tmpDirName;
		assertTrue(temp.implies(new FilePermission(appDir + File.separator + "x.txt", "delete")));
		assertTrue(temp.implies(new FilePermission(appDir, "write")));
		// Files inside the temp directory may be deleted and the directory itself may be written,
		// but the directory itself may not be deleted.
		assertFalse(temp.implies(new FilePermission(appDir, "delete")));
	}

	public void testPermissionsByClassMatchesJdkPermissions() {
		PermissionsByClass set = new PermissionsByClass();
		// The host carries no port, yet port 8080 is expected to be implied; other hosts and the
		// accept and listen actions are not.
		set.add(new AgSocketPermission("localhost", "connect,resolve"));
		set.add(new FilePermission(dir + "/-", "read"));
		assertTrue(set.implies(new SocketPermission("localhost:8080", "connect,resolve")));
		assertFalse(set.implies(new SocketPermission("example.com:80", "connect,resolve")));
		assertTrue(set.implies(new SocketPermission("localhost", "resolve")));
		assertFalse(set.implies(new SocketPermission("localhost", "accept")));
		assertFalse(set.implies(new SocketPermission("localhost", "listen")));
		// The recursive read entry covers nested paths but grants no write.
		assertTrue(set.implies(new FilePermission(dir + "/a/b", "read")));
		assertFalse(set.implies(new FilePermission(dir + "/a/b", "write")));
		set.setReadOnly();
		try {
			// Once read-only, adding raises SecurityException.
			set.add(new RuntimePermission("setIO"));
			fail();
		} catch (SecurityException expected) {
		}
	}
}
