package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.tree.AbstractInsnNode;

import java.util.Iterator;

import static org.objectweb.asm.Constants.IRETURN;
import static org.objectweb.asm.Constants.RETURN;

public class ReturnMarker {
    public static final int MAX_ITERATIONS = 1000;

    public static void trackReturns(final MethodCallNode node) {
        if (!ReturnMarker.ASSERTIONS_DISABLED && node.getMethodInfo() == null) {
            throw new AssertionError(ReturnMarker.strings[0]);
        }
        markReturns(node);
    }

    private static void markReturns(final MethodCallNode node) {
        final Iterator it = node.getMethodInfo().getInstructions().iterator();
        int index = -1;
        while (it.hasNext()) {
            ++index;
            final Object obj = it.next();
            if (obj instanceof AbstractInsnNode) {
                if (!ReturnMarker.ASSERTIONS_DISABLED
                        && !(obj instanceof AbstractInsnNode)) {
                    throw new AssertionError(ReturnMarker.strings[1]);
                }
                final AbstractInsnNode instruction = (AbstractInsnNode) obj;
                // Opcodes IRETURN through RETURN.
                if (instruction.getOpcode() >= IRETURN
                        && instruction.getOpcode() <= RETURN) {
                    node.addMember(node.getMethodInfo().getSourceAt(instruction, index));
                }
            }
        }
    }

    static final boolean ASSERTIONS_DISABLED;
    private static String[] strings = new String[] {
            "method call node has no method",
            "instruction expected" };

    static {
        ASSERTIONS_DISABLED = !ReturnMarker.class.desiredAssertionStatus();
    }


    private static char[] toCharBuffer(final String s) {
        final char[] cb = s.toCharArray();
        if (cb.length < 2) {
            final char[] array = cb;
            final int n = 0;
            array[n] ^= '\u0001';
        }
        return cb;
    }

    // Undoes the XOR masking of the class's string constants.
    private static String decodeString(final char[] cb) {
        for (int i = 0, len = cb.length; i < len; ++i) {
            switch (i % 5) {
                case 0: {
                    final char[] array = cb;
                    final int n = i;
                    array[n] ^= ';';
                    break;
                }
                case 1: {
                    final char[] array2 = cb;
                    final int n2 = i;
                    array2[n2] ^= 'z';
                    break;
                }
                case 2: {
                    final char[] array3 = cb;
                    final int n3 = i;
                    array3[n3] ^= ' ';
                    break;
                }
                case 3: {
                    final char[] array4 = cb;
                    final int n4 = i;
                    array4[n4] ^= 'd';
                    break;
                }
                default: {
                    final char[] array5 = cb;
                    final int n5 = i;
                    array5[n5] ^= '\u0001';
                    break;
                }
            }
        }
        return new String(cb).intern();
    }

}
