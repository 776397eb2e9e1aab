package com.lanvotro.standalone.coverage;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Type;
import com.lanvotro.standalone.common.asm.BytecodeUtil;

public class CallInstrumentor {
    private static final String ownerClass;
    private static final String methodName;
    private static final String methodDescriptor = "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;";

    static {
        ownerClass = "com/lanvotro/standalone/coverage/RedirectDispatcher";
        methodName = "invoke";
    }

    public void emitStaticCall(CodeVisitor code, String prefix, String callName, String targetDescriptor, String explicitArgs) {
        code.visitLdcInsn(prefix + '.' + callName + '.' + targetDescriptor);

        BytecodeUtil.packArguments(code, explicitArgs, 0);

        // 184 = INVOKESTATIC
        code.visitMethodInsn(184, ownerClass, methodName, this.methodDescriptor);

        Type retType = Type.getReturnType(explicitArgs);
        BytecodeUtil.castAndUnbox(code, retType);

        // 172 = IRETURN
        code.visitInsn(retType.getOpcode(172));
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
