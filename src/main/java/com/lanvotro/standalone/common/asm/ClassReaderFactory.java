package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.ClassReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Use this class to create a class reader object that also reads annotation attributes.
 */
public class ClassReaderFactory {
    /**
     * Both overloads return an AnnotationClassReader, so annotation attributes are decoded by
     * AnnotationReader.
     */
    public static ClassReader createReader(byte[] code) {
        return new AnnotationClassReader(code);
    }

    public static ClassReader createReader(InputStream in) throws IOException {
        return new AnnotationClassReader(in);
    }
}
