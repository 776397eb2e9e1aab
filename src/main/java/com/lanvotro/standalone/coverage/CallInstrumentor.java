/*
 * Emits the whole body of a redirecting method. The body pushes a key naming the target and the
 * packed arguments, then calls a fixed static dispatcher that returns Object, converts that Object
 * to the redirect's return type and returns it.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Type;
import com.lanvotro.standalone.common.asm.BytecodeUtil;

import static org.objectweb.asm.Constants.INVOKESTATIC;
import static org.objectweb.asm.Constants.IRETURN;

public class CallInstrumentor {
    private static final String ownerClass;
    private static final String methodName;
    /**
     * The dispatcher takes the key String and an Object array, so the stack must hold those two
     * values, in that order, before the call.
     */
    private static final String methodDescriptor = "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;";

    static {
        ownerClass = "com/lanvotro/standalone/coverage/RedirectDispatcher";
        methodName = "invoke";
    }

    public void emitStaticCall(CodeVisitor code, String targetOwner, String targetName, String targetDescriptor, String redirectDescriptor) {
        // The key is the owner, name and descriptor joined by dots; for example "a/B", "m" and
        // "(I)V" give "a/B.m.(I)V".
        code.visitLdcInsn(targetOwner + '.' + targetName + '.' + targetDescriptor);

        BytecodeUtil.packArguments(code, redirectDescriptor, 0);

        code.visitMethodInsn(INVOKESTATIC, ownerClass, methodName, methodDescriptor);

        Type retType = Type.getReturnType(redirectDescriptor);
        BytecodeUtil.castAndUnbox(code, retType);

        // getOpcode picks the return instruction that matches the type, for example LRETURN for
        // long or ARETURN for an object.
        code.visitInsn(retType.getOpcode(IRETURN));
        // Zero limits assume the class writer computes max stack and locals itself.
        code.visitMaxs(0, 0);
    }

    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 121;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        long n = chars.length;
        long index = 0;
        while (n > index) {
            chars[(int) index] = (char) (chars[(int) index] ^ switch ((int) (4294967295L & index % 5)) {
            case 0:
                yield 20;
            case 1:
                yield 107;
            case 2:
                yield 101;
            case 3:
                yield 35;
            default:
                yield 121;
            }
);
            index++;
        }
        return new String(chars).intern();
    }

}
