/*
 * Tests TestValues.generateValues, which picks a list of sample values from a parameter's type,
 * declaring type and name. A primitive and its wrapper share one list, an unknown class gets none,
 * and String gets names built from the declaring type and parameter name.
 */
package com.lanvotro.standalone.common.types;

import java.util.List;

import junit.framework.TestCase;

public class TestValuesTest extends TestCase {

    public void testValuesByType() {
        assertEquals(TestValues.integerValues(), TestValues.generateValues(TypeRef.INT_PRIMITIVE, null, "n"));
        assertEquals(TestValues.integerValues(), TestValues.generateValues(TypeRef.INTEGER, null, "n"));
        assertEquals(TestValues.byteValues(), TestValues.generateValues(TypeRef.of("byte"), null, "n"));
        assertEquals(TestValues.characterValues(), TestValues.generateValues(TypeRef.CHARACTER, null, "n"));
        assertEquals(TestValues.booleanValues(), TestValues.generateValues(TypeRef.BOOLEAN_PRIMITIVE, null, "n"));
        // A type with no values known gives an empty list, not null.
        assertTrue(TestValues.generateValues(TypeRef.of("a.B"), null, "n").isEmpty());
    }

    public void testNamedValues() {
        List values = TestValues.generateValues(TypeRef.STRING, TypeRef.of("a.Account"), "name");
        // "test", the simple name of the declaring type and the parameter name capitalized; index
        // 1 adds "1", and index 3 is the empty string.
        assertEquals("testAccountName", values.get(0));
        assertEquals("testAccountName1", values.get(1));
        assertEquals("", values.get(3));
        // A nested class is named by the part after "$", and here the name "x" is appended as
        // given.
        assertEquals("testInnerx", TestValues.generateNamedValues("a.Outer$Inner", "x").get(0));
    }
}
