/*
 * Builds annotation attributes from a class file by handing RuntimeVisibleAnnotations and
 * RuntimeInvisibleAnnotations to AnnotationReader. AnnotationReader fills the new attribute's
 * annotations list from the attribute bytes at the given offset. Any other attribute with a
 * matching prototype is read through that prototype inside AgPolicy.doPrivilegedAction.
 * ClassReaderFactory is the public way to obtain this reader.
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Label;
import org.objectweb.asm.attrs.RuntimeInvisibleAnnotations;
import org.objectweb.asm.attrs.RuntimeVisibleAnnotations;
import com.lanvotro.standalone.security.AgPolicy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Customizes ClassReader so that RuntimeVisibleAnnotations and RuntimeInvisibleAnnotations
 * attributes are read with this package's annotation reader. Other attributes are read
 * through a privileged action.
 */
class AnnotationClassReader extends ClassReader {
    AnnotationClassReader(byte[] code) {
        super(code);
    }

    AnnotationClassReader(InputStream is) throws IOException {
        super(is);
    }

    protected Attribute readAttribute(Attribute[] protos, final String type,
                                      int off, int len, final char[] buf, final int codeOff,
                                      final Label[] labels) {
        // Scans the prototypes for the first one whose type name equals the attribute name, and
        // only that prototype decides how the attribute is read. With no match, or an empty array,
        // null is returned.
        for (int i = 0; i < protos.length; ++i) {
            if (!protos[i].type.equals(type)) continue;
            if (protos[i] instanceof RuntimeVisibleAnnotations) {
                // The prototype only selects the kind, so a fresh attribute object is created for
                // each occurrence rather than reusing the prototype.
                return createVisibleAnnotations(this, off, len, buf, codeOff, labels);
            } else if(protos[i] instanceof RuntimeInvisibleAnnotations) {
                return createInvisibleAnnotations(this, off, len, buf, codeOff, labels);
            } else
                return readWithPolicy(protos[i], this, off, len, buf, codeOff, labels);
        }
        return null;
    }

    private Attribute createVisibleAnnotations(ClassReader reader, int off, int len, char[] buf, int codeOff, Label[] labels) {
        RuntimeVisibleAnnotations runtimeVisibleAnnotations = new RuntimeVisibleAnnotations();
        // Only off and buf are passed on, and the annotations list of the new attribute is filled
        // in place.
        AnnotationReader.readAnnotations(runtimeVisibleAnnotations.annotations, reader, off, buf);
        return runtimeVisibleAnnotations;
    }

    private Attribute createInvisibleAnnotations(ClassReader reader, int off, int len, char[] buf, int codeOff, Label[] labels) {
        RuntimeInvisibleAnnotations runtimeInvisibleAnnotations = new RuntimeInvisibleAnnotations();
        AnnotationReader.readAnnotations(runtimeInvisibleAnnotations.annotations, reader, off, buf);
        return runtimeInvisibleAnnotations;
    }

    private Attribute readWithPolicy(
         final Attribute attribute,
         final ClassReader classReader,
         final int offset,
         final int length,
         final char[] chars,
         final int codeOffset,
         final Label[] labels) {

        // The read is wrapped in an AttributeReadAction, run by AgPolicy.doPrivilegedAction, and
        // its result is cast back to Attribute.
        return (Attribute) AgPolicy.doPrivilegedAction(
                new AttributeReadAction(this, attribute, classReader, offset, length, chars, codeOffset, labels));
    }

}
