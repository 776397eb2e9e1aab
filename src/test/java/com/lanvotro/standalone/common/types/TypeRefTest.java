/*
 * Tests TypeRef, parsed from dotted, slash or descriptor names or from Class objects. It covers
 * name parts of nested types, generic parameters and wildcards, arrays and descriptors, primitives
 * and wrappers, reading type parameters from classes, refusal of bad names, three orderings and
 * clearing cached classes.
 */
package com.lanvotro.standalone.common.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class TypeRefTest extends TestCase {

    /**
     * Has a bounded type variable for the check at 585.
     */
    static class Box<T extends Runnable> {
    }

    public void testNamesOfNestedClass() throws Exception {
        TypeRef t = TypeRef.of("a.b.Outer$Inner");
        assertEquals("a.b.Outer$Inner", t.getQualifiedName());
        assertEquals("Inner", t.getLeafName());
        // The relative name drops the package but keeps the outer class.
        assertEquals("Outer$Inner", t.getRelativeName());
        assertEquals("a.b", t.getPackageName());
        assertEquals("La/b/Outer$Inner;", t.getDescriptor());
        assertTrue(t.isNested());
        assertFalse(t.isAnonymous());
        assertEquals(TypeRef.of("a.b.Outer"), t.getEnclosingType());
        assertEquals("a/b/Outer$Inner.class", t.getClassFileName());
        // The source path points to the outermost class's file.
        assertEquals("a/b/Outer.java", t.getClassFilePath());
        // Slash and dotted forms give equal refs.
        assertEquals(t, TypeRef.of("a/b/Outer$Inner"));
        assertTrue(TypeRef.of("a.b.Outer$Inner$1").isAnonymous());
        assertSame(Map.Entry.class, TypeRef.of("java.util.Map$Entry").resolveClass());
    }

    public void testNestedClassInTypeParametersIsNoEnclosingType() {
        // The type parameter is a wildcard whose bound has "$" inside it; that does not make it
        // nested or anonymous, and it has no enclosing type.
        TypeRef w = TypeRef.of("a.Map<? extends java.util.List<a.B$C>>").getTypeParameters()[0];
        assertFalse(w.isAnonymous());
        assertNull(w.getEnclosingType());
        // The simple name shortens only the outer type and leaves arguments qualified; compare
        // getShortName at 528, which shortens them too.
        assertEquals("Map<a.Outer$Inner>", TypeRef.of("java.util.Map<a.Outer$Inner>").getSimpleName());
    }

    public void testGenericTypeParsing() {
        // The qualified name leaves out the parameters, and the generic name keeps them.
        TypeRef t = TypeRef.of("a.Map<K,java.util.List<? extends N>>");
        assertTrue(t.isParameterized());
        assertEquals("a.Map", t.getQualifiedName());
        assertEquals("a.Map<K,java.util.List<? extends N>>", t.getGenericName());
        assertEquals("Map<K,List<? extends N>>", t.getShortName());
        TypeRef[] params = t.getTypeParameters();
        assertEquals(2, params.length);
        // The second parameter's own first parameter is the wildcard "? extends N".
        WildcardType w = (WildcardType) params[1].getTypeParameters()[0];
        assertEquals(WildcardType.EXTENDS, w.getBoundKind());
        assertEquals("N", w.getBound().getQualifiedName());
        WildcardType s = new WildcardType("? super java.lang.Integer");
        assertEquals(WildcardType.SUPER, s.getBoundKind());
        assertEquals(TypeRef.INTEGER, s.getBound());
        WildcardType nested = new WildcardType("? super java.util.List<? extends N>");
        assertEquals(WildcardType.SUPER, nested.getBoundKind());
        assertEquals("java.util.List<? extends N>", nested.getBound().getGenericName());
        // A descriptor array has no type parameters.
        assertFalse(TypeRef.of("[I").isParameterized());
        // A slash name with no parameters comes out dotted.
        assertEquals("a.b.C", TypeRef.of("a/b/C").getGenericName());
    }

    public void testArraysAndDescriptors() throws Exception {
        TypeRef t = TypeRef.of("java.lang.String[][]");
        assertEquals(2, t.getArrayDimensions());
        assertEquals("[[Ljava/lang/String;", t.getDescriptor());
        assertEquals(TypeRef.of("java.lang.String[]"), t.getComponentType());
        assertSame(String[][].class, t.resolveClass());
        // An array's source path is its element type's file.
        assertEquals("java/lang/String.java", t.getClassFilePath());
        assertEquals(TypeRef.of("int[]"), TypeRef.of("int..."));
        // "int...", "int[]" and the descriptor "[I" name one type.
        assertEquals(TypeRef.of("int[]"), TypeRef.of("[I"));
        assertEquals(TypeRef.of("long[][]"), TypeRef.ofDescriptor("[[J"));
        // In the generic descriptor "*" becomes "?", "+" becomes "? extends" and, at 557, "-"
        // becomes "? super".
        assertEquals("java.util.Map<?,? extends java.lang.Number>",
            TypeRef.toJavaName("Ljava/util/Map<*+Ljava/lang/Number;>;"));
        assertEquals("java.util.List<? super a.B>",
            TypeRef.ofDescriptor("Ljava/util/List<-La/B;>;").getGenericName());
    }

    public void testPrimitivesAndWrappers() throws Exception {
        TypeRef i = TypeRef.of("int");
        // "int" returns the shared constant.
        assertSame(TypeRef.INT_PRIMITIVE, i);
        assertTrue(i.isPrimitive());
        assertEquals("I", i.getDescriptor());
        assertSame(Integer.class, i.getWrapperClass());
        assertSame(int.class, i.resolveClass());
        // Called on a wrapper constant, it gives the primitive Class.
        assertSame(Byte.TYPE, TypeRef.BYTE.wrapperPrimitiveClass());
        assertSame(Boolean.TYPE, TypeRef.BOOLEAN.wrapperPrimitiveClass());
        assertEquals("Z", TypeRef.BOOLEAN_PRIMITIVE.getDescriptor());
        // long counts as wide, wrapper Short as integral and Double as floating.
        assertTrue(TypeRef.LONG_PRIMITIVE.isWideDescriptor());
        assertTrue(TypeRef.of("java.lang.Short").isIntegralType());
        assertTrue(TypeRef.DOUBLE.isFloatingType());
        assertTrue(TypeRef.VOID_PRIMITIVE.isVoid());
        assertFalse(TypeRef.STRING.isPrimitive());
        try {
            // Asking a non-primitive for its wrapper class throws.
            TypeRef.STRING.getWrapperClass();
            fail();
        } catch (RuntimeException expected) {
        }
    }

    public void testOfClassReadsTypeParameters() {
        // Type variables are read from the class, with bounds; Box's name comes from getName, so
        // it includes "$".
        assertEquals("java.lang.Class<T>", TypeRef.CLASS.getGenericName());
        assertEquals("java.util.Map<K,V>", TypeRef.ofClass(Map.class).getGenericName());
        assertEquals(Box.class.getName() + "<T extends java.lang.Runnable>", TypeRef.ofClass(Box.class).getGenericName());
        assertEquals(TypeRef.of("int[]"), TypeRef.ofClasses(new Class[] {int[].class})[0]);
    }

    public void testMalformedNamesAreRefused() {
        // Empty, trailing dot, parameters with no type name, brackets before the end, and an
        // unclosed "<".
        String[] bad = {"", "a.b.", "<T>", "a[]b", "a.List<T"};
        for (int i = 0; i < bad.length; i++) {
            try {
                TypeRef.of(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A plain name that is not in descriptor form is refused.
            TypeRef.toJavaName("X");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testOrderings() {
        List l = new ArrayList(Arrays.asList(new TypeRef[] {
            TypeRef.of("b.A$10"), TypeRef.of("b.A$2"), TypeRef.of("a.Z")}));
        Collections.sort(l);
        // Natural order sorts by package and then by name, comparing numeric suffixes as numbers.
        assertEquals("[a.Z, b.A$2, b.A$10]", l.toString());
        Collections.sort(l, TypeRef.NAME_ORDER);
        // NAME_ORDER ignores the package, so both A types come before Z.
        assertEquals("[b.A$2, b.A$10, a.Z]", l.toString());
        Collections.sort(l, TypeRef.PACKAGE_ORDER);
        assertEquals("[a.Z, b.A$2, b.A$10]", l.toString());
    }

    public void testClearCacheDropsResolvedClasses() throws Exception {
        TypeRef t = TypeRef.of("java.util.ArrayList");
        assertSame(java.util.ArrayList.class, t.resolveClass());
        TypeRef.clearCache();
        // cachedClass is read straight from the field, and clearCache also empties it on instances
        // already made.
        assertNull(t.cachedClass);
    }
}
