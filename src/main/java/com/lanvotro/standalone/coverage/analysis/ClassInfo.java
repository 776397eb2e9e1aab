/*
 * Holds one parsed class: header values with names in dotted form, the ASM ClassNode, and class
 * bytes kept behind a soft reference. MethodContext and FieldAnalysis wrappers are built from the
 * ClassNode on demand by getMethod and getField and stored by their keys, with the first entry
 * kept for any duplicate key. A separate list and key set record methods added through
 * addDistinctMethod. When the cached bytes have been cleared, getBytes loads them again through
 * ClassBytesLoader.
 */
package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassInfo {
    private final int version;
    private final int access;
    private final String name;
    private final String superName;
    private final String[] interfaces;
    private final String sourceFile;
    private final ClassNode classNode;
    /**
     * The garbage collector may clear this under memory pressure; getBytes reloads the bytes when
     * that has happened.
     */
    private SoftReference bytes;

    /**
     * The lists keep insertion order and the maps index the same objects by
     * MethodContext.methodKey and FieldAnalysis.keyOf.
     */
    private final List methods;
    private final Map methodsByKey;
    private final List fields;
    private final Map fieldsByKey;

    /**
     * Filled only by addDistinctMethod and not by addMethod or loadMethods.
     */
    private final Set methodKeys;
    private final List distinctMethods;

    private static String[] strings = {"method context must not be null", "only java.lang.Object has no superclass",
            "java.lang.Object", "class bytes not found"};

    /**
     * java/lang/String becomes java.lang.String.
     */
    public static String toDottedName(String binaryName) {
        return binaryName.replace('/', '.');
    }

    public static String nameOf(ClassInfo classInfo) {
        return toDottedName(classInfo.getName());
    }

    public ClassInfo(int version, int access, String name, String superName, List interfaces, String sourceFile,
            ClassNode classNode, byte[] classBytes) {
        methods = new ArrayList();
        methodsByKey = new HashMap();
        fields = new ArrayList();
        fieldsByKey = new HashMap();
        methodKeys = new HashSet();
        distinctMethods = new ArrayList();
        this.version = version;
        this.access = access;
        this.name = name.replace('/', '.');
        // Only java.lang.Object may have no superclass; this is checked only when assertions are
        // enabled.
        if (superName != null) {
            this.superName = superName.replace('/', '.');
        } else {
            assert this.name.equals(strings[2]) : strings[1];
            this.superName = null;
        }
        // A null interface list gives an empty array.
        this.interfaces = new String[interfaces != null ? interfaces.size() : 0];
        for (int i = 0; i < this.interfaces.length; i++) {
            this.interfaces[i] = interfaces.get(i).toString().replace('/', '.');
        }

        this.sourceFile = sourceFile;
        this.classNode = classNode;
        bytes = new SoftReference(classBytes);
    }

    /**
     * The first method added for a key is kept and later ones with the same key are ignored.
     */
    public void addMethod(MethodContext newMethod) {
        if (methodsByKey.get(MethodContext.methodKey(newMethod)) == null) {
            methods.add(newMethod);
            methodsByKey.put(MethodContext.methodKey(newMethod), newMethod);
        }
    }

    /**
     * Returns the field already stored under the new field's key if there is one, so callers
     * always receive the stored instance.
     */
    public FieldAnalysis addField(FieldAnalysis newField) {
        FieldAnalysis existingField = (FieldAnalysis) fieldsByKey.get(FieldAnalysis.keyOf(newField));
        if (existingField == null) {
            fields.add(newField);
            fieldsByKey.put(FieldAnalysis.keyOf(newField), newField);
            return newField;
        } else {
            return existingField;
        }
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public int getAccess() {
        return access;
    }

    public String getSuperName() {
        return superName;
    }

    public String[] getInterfaces() {
        return interfaces;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    /**
     * Runs loadFields on every call; new wrappers are built each time, but addField keeps the
     * first one per key.
     */
    public FieldAnalysis getField(String key) {
        loadFields();
        return (FieldAnalysis) fieldsByKey.get(key);
    }

    private void loadFields() {
        for (int i = 0; i < classNode.fields.size(); i++) {
            FieldNode field = (FieldNode) classNode.fields.get(i);
            if (field != null) {
                addField(new FieldAnalysis(name, field.access, field.name, field.desc, field.value, field, classNode,
                        this));
            }
        }
    }

    /**
     * Builds the method wrappers on first use; the key comes from MethodContext.makeKey.
     */
    public MethodContext getMethod(String key) {
        loadMethods();
        return (MethodContext) methodsByKey.get(key);
    }

    /**
     * Builds the wrappers only while the list is empty, so a class with no methods is scanned
     * again on each call.
     */
    public void loadMethods() {
        if (methods.isEmpty()) {
            for (int i = 0; i < classNode.methods.size(); i++) {
                MethodNode method = (MethodNode) classNode.methods.get(i);
                if (method != null) {
                    addMethod(new MethodContext(name, method.access, method.name, method.desc, method.exceptions,
                            method, classNode, this));
                }
            }
        }
    }

    public List getMethods() {
        return methods;
    }

    public List getDistinctMethods() {
        return distinctMethods;
    }

    /**
     * Checks only methods added through addDistinctMethod.
     */
    public boolean containsMethod(MethodContext methodContext) {
        return methodKeys.contains(MethodContext.methodKey(methodContext));
    }

    /**
     * Ignores a method whose key is already present, so each key appears at most once in
     * distinctMethods.
     */
    public void addDistinctMethod(MethodContext anotherContext) {
        assert anotherContext != null : strings[0];

        String key = MethodContext.methodKey(anotherContext);
        if (methodKeys.contains(key))
            return;
        methodKeys.add(key);
        distinctMethods.add(anotherContext);
    }

    /**
     * Replaces the reference only when its bytes have been cleared, so bytes still held are kept.
     */
    public void cacheBytes(byte[] cBytes) {
        if (bytes.get() == null) {
            bytes = new SoftReference(cBytes);
        }
    }

    /**
     * Returns the held bytes or reloads them by class name; with assertions disabled, a failed
     * load returns null.
     */
    public byte[] getBytes(boolean isBoot) {
        byte[] classBytes = (byte[]) bytes.get();
        if (classBytes == null) {
            classBytes = ClassBytesLoader.loadClassBytes(getName(), isBoot);
            assert classBytes != null : strings[3];

            cacheBytes(classBytes);
        }

        return classBytes;
    }
    
    private static char[] xorChars(String in){
		char[] c = in.toCharArray();
		if (c.length<2){int h=2;c[0]=(char)(c[0]^h);}
		return c;
	}

	private static String decodeString(char[]in){
		int i=0;
		int d;
		char[] c =in;
		for (d=c.length;i<d;++i){
			switch(i%5){
			case 3:{
				c[i]=(char)(c[i]^95);
				break;
			}

			case 0:{
				c[i]=(char)(c[i]^10);
				break;
			}

			case 2:{
				c[i]=(char)(c[i]^32);
				break;
			}

			case 1:{
				c[i]=(char)(c[i]^92);
				break;
			}

			case 4:{
				c[i]=(char)(c[i]^2);
				break;
			}

			}
		}
		return new String(c).intern();
		
	}
}
