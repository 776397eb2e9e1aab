/*
 * Tests TypeName, parsed from source-style names, slash names, descriptors or Class objects. It
 * checks name formats chosen by flags, nesting, file paths, descriptors, type arguments and
 * bounds, equality that ignores type arguments, refusal of malformed names and ordering.
 */
package com.lanvotro.standalone.common.types;

import junit.framework.TestCase;

public class TypeNameTest extends TestCase {

    public void testNamesByFlags() throws Exception {
        // The format flags pick which part of the name is printed; FULL_NAME drops the space after
        // the comma.
        TypeName t = TypeName.get("java.util.Map$Entry<K, java.lang.String>");
        assertEquals("java.util.Map$Entry", t.format(TypeName.CLASS_NAME));
        assertEquals("Entry", t.format(TypeName.SIMPLE_NAME));
        assertEquals("java.util.Map$Entry<K,java.lang.String>", t.format(TypeName.FULL_NAME));
        assertTrue(t.isNested());
        assertEquals("java.util.Map", t.getOuterType().format(TypeName.CLASS_NAME));
        // The resource name keeps "$", while the source path uses the outermost type, since a
        // nested type lives in its outer type's file.
        assertEquals("java/util/Map$Entry.class", t.getResourceName());
        assertEquals("java/util/Map.java", t.getDefaultSourcePath());
        assertEquals("Ljava/util/Map$Entry;", t.getDescriptor());
        // The second argument, a plain type, reports UNBOUNDED.
        assertEquals(TypeArgument.UNBOUNDED, t.getTypeArguments()[1].getKind());
        assertSame(java.util.Map.Entry.class, t.toClass());
        // The slash form is accepted, and a numeric suffix after "$" marks an anonymous class.
        assertTrue(TypeName.get("a/B$1").isAnonymous());
    }

    public void testArraysAndDescriptors() throws Exception {
        TypeName t = TypeName.fromDescriptor("[[I");
        assertEquals("int[][]", t.toString());
        assertEquals("[[I", t.getDescriptor());
        assertEquals(2, t.getArrayDepth());
        assertSame(int[][].class, t.toClass());
        // assertSame shows get and fromClass hand back one shared instance for the same name.
        assertSame(TypeName.get("java.lang.String[]"), TypeName.fromClass(String[].class));
        assertEquals("Ljava/lang/String;", TypeName.fromDescriptor("Ljava/lang/String;").getDescriptor());
        // Varargs "..." is the same type as "[]".
        assertEquals(TypeName.get("int[]"), TypeName.get("int..."));
    }

    public void testBoundedTypeArgument() {
        // "T extends X" gives the variable name and X as bound.
        TypeArgument a = TypeName.get("a.B<T extends java.lang.Number>").getTypeArguments()[0];
        assertEquals(TypeArgument.EXTENDS, a.getKind());
        assertEquals("T", a.getVariableName());
        assertEquals("java.lang.Number", a.getBound().toString());
        assertEquals(TypeArgument.SUPER, new TypeArgument("? super a.C").getKind());
        // A bound that has type arguments of its own is kept whole.
        TypeArgument nested = new TypeArgument("T extends java.util.List<? super N>");
        assertEquals(TypeArgument.EXTENDS, nested.getKind());
        assertEquals("java.util.List<? super N>", nested.getBound().toString());
    }

    public void testEqualObjectsHashAlike() {
        TypeName generic = TypeName.get("java.util.List<java.lang.String>");
        TypeName raw = TypeName.get("java.util.List");
        // equals and hashCode ignore type arguments, while equalsType does not.
        assertEquals(raw, generic);
        assertEquals(raw.hashCode(), generic.hashCode());
        assertFalse(raw.equalsType(generic));
    }

    public void testMalformedNamesAreRefused() {
        // An empty name, a trailing dot and type arguments with no type name are refused.
        String[] bad = {"", "a.", "<T>"};
        for (int i = 0; i < bad.length; i++) {
            try {
                TypeName.get(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    public void testNumberedOrder() {
        // Suffixes compare as numbers, so $2 sorts before $10.
        assertTrue(TypeName.get("a.B$2").compareTo(TypeName.get("a.B$10")) < 0);
        // NAME_COMPARATOR puts the simple name first: A sorts before B even though package z sorts
        // after a.
        assertTrue(TypeName.NAME_COMPARATOR.compare(TypeName.get("z.A"), TypeName.get("a.B")) < 0);
    }
}
