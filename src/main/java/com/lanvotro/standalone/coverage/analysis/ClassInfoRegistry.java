/*
 * Parses raw class bytes with ASM into a ClassNode, passing them through GetterSetterAdapter on
 * the way, and stores the resulting ClassInfo under its dotted class name. Registering a class
 * name again replaces its entry and copies each matching method's depth from the old entry to the
 * new one. When the static enabled flag is false, registerBytes does nothing.
 */
package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.TreeClassAdapter;
import com.lanvotro.standalone.common.asm.GetterSetterAdapter;
import com.lanvotro.standalone.common.asm.GettersAndSetters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClassInfoRegistry {
    /**
     * Keyed by dotted class name, for example java.lang.String.
     */
    private final Map classes;

    /**
     * Static, so it switches registration on or off for every registry at once.
     */
    public static boolean enabled;

    private static String[] strings = {"class bytes must not be null",
            "class info must not be null"};

    public ClassInfoRegistry() {
        classes = new HashMap();
    }

    public void registerBytes(byte[] classBytes) {
        if (!enabled) {
            return;
        }

        assert classBytes != null : strings[0];

        ClassReader reader = new ClassReader(classBytes);
        TreeClassAdapter visitor = new TreeClassAdapter(null);
        // The adapter sits between the reader and the tree builder, whose classNode is read below.
        reader.accept(new GetterSetterAdapter(visitor, GettersAndSetters.getInstance()), false);

        ClassInfo newRegistration = new ClassInfo(visitor.classNode.version, visitor.classNode.access,
                visitor.classNode.name, visitor.classNode.superName, visitor.classNode.interfaces,
                visitor.classNode.sourceFile, visitor.classNode, classBytes);
        putClassInfo(newRegistration);
    }

    /**
     * Stores the entry, and when a class of the same name was already present, copies method
     * depths from the old entry to the new one.
     */
    private void putClassInfo(ClassInfo newRegistration) {
        assert newRegistration != null : strings[1];

        ClassInfo previousRegistration = (ClassInfo) classes.put(ClassInfo.nameOf(newRegistration), newRegistration);
        if (previousRegistration != null) {
            // carry over the depth of each method from the previous registration
            newRegistration.loadMethods();
            // Only methods the old entry had already loaded are visited, and methods missing from
            // the new entry are skipped.
            for (Iterator methodIter = previousRegistration.getMethods().iterator(); methodIter.hasNext();) {
                MethodContext oldMethod = (MethodContext) methodIter.next();
                MethodContext newMethod = newRegistration.getMethod(MethodContext.methodKey(oldMethod));
                if (null != newMethod) {
                    newMethod.setDepth(oldMethod.getDepth());
                }
            }
        }
    }

    public void clear() {
        classes.clear();
    }

    /**
     * Accepts both slash and dotted names; returns null for classes never registered.
     */
    public ClassInfo getClassInfo(String typeName) {
        return (ClassInfo) classes.get(typeName.replace('/', '.'));
    }
    
    private static char[] xorChars(String in){
		char[] c = in.toCharArray();
		if (c.length<2){int h='<';c[0]=(char)(c[0]^h);}
		return c;
	}

	private static String decodeString(char[]in){
		int i=0;
		int d;
		char[] c =in;
		for (d=c.length;i<d;++i){
			switch(i%5){
			case 3:{
				c[i]=(char)(c[i]^118);
				break;
			}

			case 0:{
				c[i]=(char)(c[i]^119);
				break;
			}

			case 2:{
				c[i]=(char)(c[i]^51);
				break;
			}

			case 1:{
				c[i]=(char)(c[i]^50);
				break;
			}

			case 4:{
				c[i]=(char)(c[i]^60);
				break;
			}

			}
		}
		return new String(c).intern();
		
	}
}
