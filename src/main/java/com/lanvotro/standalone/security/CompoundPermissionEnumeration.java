/*
 * Flattens a sequence of PermissionCollections into one Enumeration over all their permissions, in
 * iterator order. The constructor already advances the iterator to the first non-empty collection.
 * hasMoreElements moves on whenever the current enumeration is drained, and nextElement relies on
 * that call to position itself.
 */
package com.lanvotro.standalone.security;

import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

class CompoundPermissionEnumeration implements Enumeration {

    private final PermissionsByClass permissionsByClass;
    private Iterator iterator;
    /**
     * Null means every collection has been consumed, and it stays null because the iterator has
     * nothing left.
     */
    private Enumeration current;
    private static String noMoreElementsMessage = "no more permissions";

    CompoundPermissionEnumeration(PermissionsByClass permissionsByClass, Iterator iterator) {
        this.permissionsByClass = permissionsByClass;
        this.iterator = iterator;
        current = nextEnumeration();
    }

    public boolean hasMoreElements() {
        if (current == null) {
            return false;
        } else {
            if (current.hasMoreElements()) {
                return true;
            } else {
                current = nextEnumeration();
                return current != null;
            }
        }
    }

    public Object nextElement() {
        if (hasMoreElements()) {
            return current.nextElement();
        }
        throw new NoSuchElementException(noMoreElementsMessage);
    }

    /**
     * Skips collections whose elements() is empty, so a non-null result has at least one element.
     * Each item must be a PermissionCollection, or the cast fails.
     */
    private Enumeration nextEnumeration() {
        while (iterator.hasNext()) {
            Enumeration enumeration = ((PermissionCollection) iterator.next()).elements();
            if (enumeration.hasMoreElements()) {
                return enumeration;
            }
        }
        return null;
    }
    
    // Decodes the obfuscated string constants.
    private static char[] toXorChars(String toXor) {
    	char[] xorBytes = toXor.toCharArray();
    	if (xorBytes.length < 2) xorBytes[0] ^= 62;
    	return xorBytes;
    }
    
    private static String xorDecode(char[] xored) {
    	for (int i = 0, anz = xored.length; i < anz; i++) {
    		xored[i] ^= i % 5 == 0 ? 63 : i % 5 == 1 ? 50 : i % 5 == 2 ? 9 : i % 5 == 3 ? 14 : 62;
    	}
    	return new String(xored).intern();
    }

}
