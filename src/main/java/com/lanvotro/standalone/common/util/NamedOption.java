/*
 * Immutable option made of a name and a boolean flag, where the one-argument constructor defaults
 * the flag to false.
 */
package com.lanvotro.standalone.common.util;

public class NamedOption {
	
	public NamedOption(String name) {
		this(name, false);
	}
	
	public NamedOption(String name, boolean flag) {
		this.name = name;
		this.flag = flag;
	}

	private String name;
	private boolean flag;
	
	public String getName() {
		return name;
	}
	
	public boolean getFlag() {
		return flag;
	}
}
