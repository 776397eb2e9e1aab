/*
 * Tests MethodSignature, built from a Java declaration, a reflected Method or Constructor, owner
 * and name and descriptor parts, or a parsed internal descriptor. Each source is checked against
 * the names and JVM keys derived from it, and round trips through parse and reflection must give
 * equal signatures. MethodInfo.create and the static descriptor helpers are checked too, as is the
 * refusal of malformed declarations.
 */
package com.lanvotro.standalone.common.types;

import junit.framework.TestCase;

public class MethodSignatureTest extends TestCase {

    public void testDeclarationNamesAndKeys() {
        // A declaration has the form "return owner.name(type name, …)".
        MethodSignature m = new MethodSignature("int a.B.m(java.lang.String s, int[] xs)");
        assertEquals("m", m.getName());
        assertEquals(TypeRef.of("a.B"), m.getOwner());
        assertEquals("(Ljava/lang/String;[I)I", m.getDescriptor());
        assertEquals("m.(Ljava/lang/String;[I)I", m.getNameAndDescriptor());
        // The internal form puts the owner, with slashes, and "." in front of the
        // name-and-descriptor key.
        assertEquals("a/B.m.(Ljava/lang/String;[I)I", m.getInternalDescriptor());
        // The erased form drops parameter names and spaces; the short form keeps names but not
        // owner or return type; the signature-types form uses simple type names.
        assertEquals("a.B.m(java.lang.String,int[])", m.getErasedDeclaration());
        assertEquals("m(java.lang.String s, int[] xs)", m.getShortDeclaration());
        assertEquals("m(String, int[])", m.getSignatureTypes());
        assertEquals("int a.B.m(java.lang.String s, int[] xs)", m.toString());
    }

    public void testParseReadsBackInternalDescriptor() {
        MethodSignature m = MethodSignature.fromParts("a.B", "run", "(JLjava/util/List;)V");
        // parse reads back the internal descriptor; at 330 it also takes the form with no "."
        // before the "(".
        MethodSignature back = MethodSignature.parse(m.getInternalDescriptor());
        assertEquals(m, back);
        assertEquals("run.(JLjava/util/List;)V", back.getNameAndDescriptor());
        assertEquals(m, MethodSignature.parse("a/B.run(JLjava/util/List;)V"));
        try {
            // A string with no descriptor part is refused.
            MethodSignature.parse("noDescriptor");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testReflectionRoundTrip() throws Exception {
        MethodSignature m = MethodSignature.fromMethod(
            String.class.getMethod("indexOf", new Class[] {String.class, int.class}));
        assertEquals("indexOf(String, int)", m.getSignatureTypes());
        assertEquals("indexOf.(Ljava/lang/String;I)I", m.getNameAndDescriptor());
        // toReflectMember resolves back to a Method equal to the one the signature came from.
        assertEquals(String.class.getMethod("indexOf", new Class[] {String.class, int.class}),
            m.toReflectMember());
    }

    public void testConstructorKeyMatchesBytecode() throws Exception {
        MethodSignature c = MethodSignature.fromConstructor(
            StringBuffer.class.getConstructor(new Class[] {int.class}));
        assertTrue(c.isConstructor());
        // A constructor is named "<init>" with return type V, as in bytecode, so it equals one
        // built from parts at 352.
        assertEquals("<init>.(I)V", c.getNameAndDescriptor());
        assertEquals(MethodSignature.fromParts("java.lang.StringBuffer", "<init>", "(I)V"), c);
        assertEquals(StringBuffer.class.getConstructor(new Class[] {int.class}), c.toReflectMember());
    }

    public void testMethodInfoFromAsmNames() {
        // Owner names with slashes are turned into dotted names.
        MethodSignature m = MethodInfo.create("a/b/C", "getX", "()I");
        assertEquals("a.b.C", m.getOwner().getQualifiedName());
        assertEquals("getX", m.getName());
        assertEquals("()I", m.getDescriptor());
    }

    public void testParameterTypesAndDescription() {
        TypeRef[] types = MethodSignature.parseParameterTypes("(Ljava/util/Map;Z[[Ljava/lang/String;)V");
        assertEquals(3, types.length);
        // Map, boolean (Z) and String[][] ([[) make three types; the last is printed in Java array
        // form.
        assertEquals("java.lang.String[][]", types[2].getQualifiedName());
        // With true the types come out qualified, and the return type follows the parentheses.
        assertEquals("(int, java.lang.String)void",
            MethodSignature.describeMethodDescriptor("(ILjava/lang/String;)V", true));
    }

    public void testInstantiatedDeclarationKeepsTypeArguments() {
        // Owner, erased declaration and generic declaration are given separately; parameter types
        // keep the type arguments, while the erased declaration does not.
        MethodSignature m = new MethodSignature(TypeRef.of("a.B"), "m(java.util.List l)",
            "m(java.util.List<java.lang.String> l)");
        assertEquals("java.util.List<java.lang.String>", m.getParameterTypes()[0].getGenericName());
        assertEquals("a.B.m(java.util.List)", m.getErasedDeclaration());
    }

    public void testMalformedDeclarationsAreRefused() {
        // An unclosed parameter list, and a declaration with no owner or return type.
        String[] bad = {"a.B.m(int", "m(int)"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new MethodSignature(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
