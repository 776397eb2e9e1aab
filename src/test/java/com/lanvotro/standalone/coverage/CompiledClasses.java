/*
 * Test helper for the coverage tests: static methods compile sources into a directory and read,
 * write or delete files, while an instance keeps class bytes by dotted name and defines those
 * classes itself before delegating to its parent. Every define call should come before the first
 * loadClass, because a class whose bytes are not registered yet falls through to the parent loader
 * and stays bound there.
 */
package com.lanvotro.standalone.coverage;

import com.lanvotro.standalone.common.asm.ClassFileParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.tools.ToolProvider;

/**
 * Test support: compiles sources with javac --release 8 -g and loads classes from given bytes
 * (child first). Classes are stamped with version 50, so the JVM verifies the code ASM 1.5.3
 * wrote without stack map frames by type inference (interfaces keep their version).
 */
public class CompiledClasses extends ClassLoader {
    /**
     * Dotted class name to the bytes loadClass will define; a second define for the same name
     * replaces the earlier bytes.
     */
    private final Map bytes = new HashMap();

    public CompiledClasses() {
        super(CompiledClasses.class.getClassLoader());
    }

    /** Compiles pairs of (path without .java, source) into dir; returns dir. */
    public static File compile(File dir, String[] pathsAndSources) throws IOException {
        List args = new ArrayList();
        // -nowarn keeps javac quiet, and -d puts the class files directly under dir, beside the
        // src folder holding the sources.
        args.add("--release"); args.add("8"); args.add("-g"); args.add("-nowarn");
        args.add("-d"); args.add(dir.getPath());
        // The array alternates path and source, so i steps by two; an odd length makes the read at
        // i + 1 throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndSources.length; i += 2) {
            File src = new File(dir, "src/" + pathsAndSources[i] + ".java");
            src.getParentFile().mkdirs();
            Files.write(src.toPath(), pathsAndSources[i + 1].getBytes("UTF-8"));
            args.add(src.getPath());
        }
        // Null streams let javac report diagnostics on the console; any nonzero return code means
        // compilation failed.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0]));
        if (rc != 0) throw new IOException("javac failed");
        return dir;
    }

    public static File tempDir() throws IOException {
        File dir = Files.createTempDirectory("lanvotro-test").toFile();
        // deleteOnExit removes only an empty directory, so callers also delete the tree
        // themselves.
        dir.deleteOnExit();
        return dir;
    }

    public static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }

    public CompiledClasses define(String dottedName, byte[] classBytes) {
        // 0x200 is ACC_INTERFACE; only non-interface classes are restamped, and on a clone, so the
        // caller's array is left unchanged.
        if ((new ClassFileParser(classBytes).accessFlags & 0x200) == 0) {
            classBytes = (byte[]) classBytes.clone();
            // Bytes 6 and 7 hold the major version big-endian, so 0 and 50 give major version 50.
            classBytes[6] = 0;
            classBytes[7] = 50;
        }
        bytes.put(dottedName, classBytes);
        return this;
    }

    /**
     * findLoadedClass returns the Class already defined on a repeat request, because calling
     * defineClass twice for one name throws LinkageError.
     */
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        byte[] b = (byte[]) bytes.get(name);
        if (b == null) return super.loadClass(name, resolve);
        Class c = findLoadedClass(name);
        return c != null ? c : defineClass(name, b, 0, b.length);
    }
}
