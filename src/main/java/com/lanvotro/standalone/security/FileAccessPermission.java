/*
 * Represents file-system access as a path pattern plus a bit mask of actions (read 1, write 2,
 * execute 4, delete 8). The constructor body sets neither field itself: it runs a
 * PathPermissionAction through AgPolicy.doPrivilegedAction, and setMask, setPath and
 * parseActionsText give package code access to them. implies requires every requested bit plus a
 * path match, converting a standard FilePermission first. On Windows, impliesFile also refuses
 * drives A: and B: and, except for execute-only requests, paths failing the length and character
 * checks.
 */
package com.lanvotro.standalone.security;

import com.lanvotro.standalone.common.util.StringHelper;
import com.lanvotro.standalone.common.util.SystemInfo;

import java.io.File;
import java.io.FilePermission;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.List;

/**
 * Permission to represent access to the file system.
 */
public class FileAccessPermission extends BasicPermission {

	private static final int NO_ACTIONS = 0;
	private static final int BIT_READ = 1;
	private static final int BIT_WRITE = 2;
	private static final int BIT_EXECUTE = 4;
	private static final int BIT_DELETE = 8;
	static final int ALL_ACTIONS = BIT_READ | BIT_WRITE | BIT_EXECUTE | BIT_DELETE; //1 | 2 | 4 | 8 = 15

	private transient int mask;
	/**
	 * Built lazily from mask by getActions and cached here.
	 */
	private String actions;
	private PathPattern path;
	
	public static final int MAX_PATH_LENGTH = 255;
	public static final int MAX_NAME_LENGTH = 255;

	public FileAccessPermission(String path, String actions) {
		// BasicPermission rejects a null or empty name, so both are replaced by ".".
		super(path == null || path.length() == 0 ? "." : path);
		AgPolicy.doPrivilegedAction(new PathPermissionAction(this, actions));
	}


	/* (not javadoc)
	 * @see java.security.Permission#implies(java.security.Permission)
	 */
	public boolean implies(Permission perm) {
		if (perm instanceof FileAccessPermission) {
			FileAccessPermission that = (FileAccessPermission) perm;
			// Every requested bit must be granted: mask 3 (read, write) implies 1, but not 5
			// (read, execute).
			return ((this.mask & that.mask) == that.mask) && this.impliesFile(that);
		} else if (perm instanceof FilePermission) {
			// The FilePermission's name and actions go through this class's parsing, so action
			// words it does not know add no bits.
			FileAccessPermission that = new FileAccessPermission(perm.getName(), perm.getActions());
			return ((this.mask & that.mask) == that.mask) && this.impliesFile(that);
		}
		// protection domains can hold other Permissions types
		return false;
	}

	boolean impliesFile(FileAccessPermission other) {
		// Only a request whose mask is exactly execute skips the path check; a mask of 5 is still
		// checked.
		if(SystemInfo.isWindows() && other.getMask() != BIT_EXECUTE && !isValidPath(other.path.toString())){
			return false;
		}
		// Drives A: and B: are refused on Windows whatever this permission's pattern covers.
		if(SystemInfo.isWindows() && isDriveLetter(other.path.toString())){ 
			return false;
		}
		// The request's pattern string, already normalized, is matched against this permission's
		// pattern.
		return this.path.matches(other.path.toString());
	}
	/**
	 * Return true if passed in path starts with the windows drive A: or B: (either case).
	 */
	public static boolean isDriveLetter(String path) {
		// "b:/x" gives true, while "c:/x" and the one-character path "a" give false.
		if(path.length() > 1 && path.charAt(1) == ':'){
			char driveLetterCandidate = path.charAt(0);
			if(driveLetterCandidate == 'A' || driveLetterCandidate == 'B' || driveLetterCandidate == 'a' || driveLetterCandidate == 'b'){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true if the path parameter is made up of valid windows chars.
	 */
	public static boolean isValidPath(String path) {
		File file = new File(path);
		// names[4] is the all-files keyword; it is accepted before the other checks because its
		// '<' and '>' would fail hasNoIllegalChars.
		if (names[4].equals(path)) {
			return true;
		}
		// Both the whole path and its last name segment (File.getName) are limited to 255
		// characters.
		if (path.length() == 0 || path.length() > MAX_PATH_LENGTH || file.getName().length() > MAX_NAME_LENGTH) {
			return false;
		}
		
		if (path.startsWith(" ") || path.endsWith(" ")) {
			return false;
		}
		
		return hasNoIllegalChars(path);
	}
	
	/*
	 * Checks each char for characters that are not allowed in a windows path.
	 */
	private static boolean hasNoIllegalChars(String path) {
		char[] cs = path.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			switch(cs[i]) {
			    // ':' is only allowed as the 2nd char, and only if the 1st char is not the drive a or b
				case ':':if (i == 1 && !isDriveChar(cs[0])) { break; }
						// "c:/x" passes, while "a:/x" and "c:/x:y" are rejected.
						return false;
				case '*': return false;
				case '?': return false;
				case '>': return false;
				case '<': return false;
				case '|': return false;
				case '"': return false;
				case '\0': return false;
				default:
					// Also rejects the other ISO control characters (U+0000 to U+001F and U+007F
					// to U+009F).
					if (Character.isISOControl(cs[i])) {
						return false;
					}
			}
		}
		return true;
	}
	private static boolean isDriveChar(char c){
		if(c == 'a' || c == 'A' || c == 'b' || c == 'B'){
			return true;
		}
		return false;
	}
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof FileAccessPermission) {
			FileAccessPermission that = (FileAccessPermission) obj;
			// hashCode uses only path, which stays consistent because equal objects share an equal
			// path.
			return this.mask == that.mask && this.path.equals(that.path);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return this.path.hashCode();
	}

	static int setMask(FileAccessPermission permission, int mask) {
		return permission.mask = mask;
	}

	static int parseActionsText(String actions) {
		return parseActions(actions);
	}

	static int maskOf(FileAccessPermission permission) {
		return permission.mask;
	}

	static PathPattern setPath(FileAccessPermission permission, PathPattern path) {
		return permission.path = path;
	}

	private static int parseActions(String actions) {
		int mask = 0;
		if (actions != null) {
			// Words are lowercased, split on commas and trimmed, and unknown words are ignored.
			// "Read, WRITE" gives 3, and a null actions string gives 0.
			String[] words = StringHelper.splitOnChar(actions.toLowerCase(), ',');
			for (int i = 0; i < words.length; ++i) {
				String action = words[i].trim();
				if (names[3].equals(action)) {
					mask |= BIT_EXECUTE;
				} else if (names[1].equals(action)) {
					mask |= BIT_WRITE;
				} else if (names[0].equals(action)) {
					mask |= BIT_READ;
				} else if (names[2].equals(action)) {
					mask |= BIT_DELETE;
				}
			}
		}
		return mask;
	}

	int getMask() {
		return this.mask;
	}

	/**
	 * formats the mask into a consistent string of actions in proper order
	 */
	public String getActions() {
		if (this.actions == null) {
			this.actions = formatActions(this.mask);
		}
		return this.actions;
	}
	
	static private String formatActions(int mask) {
		List actionNames = new ArrayList();
		// The order is fixed as execute, write, read, delete, whatever order the input had: mask
		// 15 gives "execute,write,read,delete".
		if ((mask & BIT_EXECUTE) == BIT_EXECUTE) {
			actionNames.add(names[3]);
		}
		if ((mask & BIT_WRITE) == BIT_WRITE) {
			actionNames.add(names[1]);
		}
		if ((mask & BIT_READ) == BIT_READ) {
			actionNames.add(names[0]);
		}
		if ((mask & BIT_DELETE) == BIT_DELETE) {
			actionNames.add(names[2]);
		}
		final char COMMA = ',';
		return StringHelper.joinWithChar(StringHelper.toStringArray(actionNames), COMMA);
	}

	public PermissionCollection newPermissionCollection() {
		return new FileAccessPermissionCollection();
	}

	/**
	 * The indexes are fixed: 0 read, 1 write, 2 delete, 3 execute, 4 the all-files keyword.
	 */
	private static String[] names =
		{ "read", "write", "delete", "execute",
			"<<ALL FILES>>" };

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x49;
		}
		return cs;
	}

	// XOR-decodes an encoded string constant
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 73;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
