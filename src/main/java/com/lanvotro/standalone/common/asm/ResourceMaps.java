/*
 * Serializable holder for two untyped maps, set and read through plain accessors; both stay null
 * until they are set.
 */
package com.lanvotro.standalone.common.asm;

import java.io.Serializable;
import java.util.Map;

class ResourceMaps implements Serializable {
	private Map firstMap;
	private Map secondMap;

	public Map getFirstMap() {
		return firstMap;
	}

	public void setFirstMap(Map firstMap) {
		this.firstMap = firstMap;
	}

	public Map getSecondMap() {
		return secondMap;
	}

	public void setSecondMap(Map secondMap) {
		this.secondMap = secondMap;
	}
	
	
}
