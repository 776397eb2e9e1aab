/*
 * Reads one class-file attribute by calling the non-public read method of an ASM Attribute
 * prototype through reflection, packaged as a PrivilegedAction so it can be run as a privileged
 * action. The constructor captures the owner, the prototype, the reader, the offsets, the
 * character buffer and the labels. run passes them unchanged to Attribute.read and returns
 * whatever attribute that call produces. Any failure, from lookup, access or the read itself, is
 * rethrown as a SecurityException that names the attribute type and keeps the original exception
 * as its cause.
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Label;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;

class AttributeReadAction implements PrivilegedAction {

    private final Attribute attribute;
    private final int startOffset;
    private final char[] buffer;
    private final int bufferOffset;
    private final Label[] labels;
    private final ClassReader reader;
    private final int length;
    private final AnnotationClassReader owner;

    /**
     * Index 2 is the name of the reflected method and index 1 is the prefix of the failure
     * message.
     */
    private static String[] strings = {"[Lorg.objectweb.asm.Label;", "Unable to read attribute ", "read", "org.objectweb.asm.ClassReader", "[C", "org.objectweb.asm.Attribute"};

    AttributeReadAction(AnnotationClassReader owner, Attribute attribute,
                        ClassReader reader, int startOffset, int length, char[] buffer,
                        int bufferOffset, Label[] labels) {
        this.owner = owner;
        this.attribute = attribute;
        this.reader = reader;
        this.startOffset = startOffset;
        this.length = length;
        this.buffer = buffer;
        this.bufferOffset = bufferOffset;
        this.labels = labels;
    }

    public Object run() {
        try {
            // getDeclaredMethod finds read as declared on Attribute itself, but invoking it on the
            // prototype still dispatches to a subclass override, so custom attributes parse their
            // own data.
            Method readMethod = Attribute.class.getDeclaredMethod(strings[2], new Class[]{ClassReader.class,
                    int.class, int.class,
                    char[].class, int.class,
                    Label[].class});
            // The method is not public, so access checks must be switched off before invoke can
            // call it from this package.
            readMethod.setAccessible(true);
            // The int arguments are boxed because invoke takes an Object array; reflection unboxes
            // them to match the int parameters.
            return readMethod.invoke(attribute,
                    new Object[]{
                    reader, new Integer(startOffset), new Integer(length),
                    buffer, new Integer(bufferOffset),
                    labels});
        } catch (Exception ex) {
            // Checked reflection exceptions and runtime failures alike end up here, so callers
            // only need to handle SecurityException.
            SecurityException denied = new SecurityException(strings[1] + attribute.type);
            denied.initCause(ex);
            throw denied;
        }
    }

    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x006b;
        return chars;
    }

    private static String decode(char[] chars) {
        for (int idx = 0, len = chars.length; idx < len; idx++) {
            final int key;
            switch(idx % 5) {
                case 0: key = 0x002d; break;
                case 1: key = 0x0009; break;
                case 2: key = 0x0031; break;
                case 3: key = 0x000c; break;
                default: key = 0x006b; break;
            }
            chars[idx] ^= key;
        }
        return new String(chars).intern();
    }

}
