package com.lanvotro.standalone.common.asm;

/**
 * Access flags, name and descriptor of a class member, ordered by name, then descriptor.
 */
class MemberInfo implements Comparable {
	private final int access;
	private final String name;
	private final String descriptor;

	MemberInfo(int access, String name, String descriptor) {
		this.access = access;
		this.name = name;
		this.descriptor = descriptor;
	}

	public int getAccess() {
		return access;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public int compareTo(Object o) {
		MemberInfo other = (MemberInfo) o;
		int result = name.compareTo(other.name);
		return result != 0 ? result : descriptor.compareTo(other.descriptor);
	}
}
