package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.analysis.DataflowValue;
import org.objectweb.asm.tree.analysis.Frame;
import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import static org.objectweb.asm.Constants.IRETURN;
import static org.objectweb.asm.Constants.RETURN;

public class StackSource {
    private AbstractInsnNode insn;
    private int index;
    private List sources;
    private MethodContext context;

    private StackSource(final MethodContext context,
                        final AbstractInsnNode insn, final int index) {
        this.index = -1;
        this.context = context;
        this.insn = insn;
        this.index = index;
    }

    public static StackSource create(final MethodContext context,
                                     final AbstractInsnNode insn, final int index) {
        return new StackSource(context, insn, index);
    }

    public AbstractInsnNode getInsn() {
        return this.insn;
    }

    public int getIndex() {
        return this.index;
    }

    public void addSource(final AbstractInsnNode source) {
        if (this.sources == null) {
            this.sources = new ArrayList(1);
        }
        this.sources.add(0, source);
    }

    public List getSources() {
        this.collectSources();
        if (this.sources == null) {
            this.sources = Collections.EMPTY_LIST;
        }
        return this.sources;
    }

    public void collectSources() {
        if (this.sources != null) {
            return;
        }
        if (this.context == null) {
            return;
        }
        final Frame[] frames = this.context.analyzeFrames();
        if (frames == null) {
            return;
        }
        if (!StackSource.ASSERTIONS_DISABLED && this.insn == null) {
            throw new AssertionError(StackSource.strings[3]);
        }
        final Frame frame = frames[this.index];
        if (frame == null) {
            return;
        }
        DataflowValue value = null;
        int consumed = this.getStackConsumed(frame);
        for (int i = frame.getStackSize() - 1; i >= 0; --i, --consumed) {
            if (consumed == 0) {
                return;
            }
            try {
                value = (DataflowValue) frame.getStack(i);
            } catch (Throwable t) {
                LoggingConfig.getErrorLogger().log(Level.INFO,
                        StackSource.strings[2] + t.getMessage(), t);
            }
            if (value != null) {
                final Set set = value.insns;
                if (set != null) {
                    for (Iterator it = set.iterator(); it.hasNext();) {
                        final Object obj = it.next();
                        if (!StackSource.ASSERTIONS_DISABLED
                                && !(obj instanceof AbstractInsnNode)) {
                            throw new AssertionError(StackSource.strings[1]);
                        }
                        final AbstractInsnNode n = (AbstractInsnNode) obj;
                        if (n != null) {
                            this.addSource(n);
                        }
                    }
                }
            }
        }
    }

    // Opcodes IRETURN through RETURN.
    public boolean isReturn() {
        return this.insn.getOpcode() >= IRETURN
                && this.insn.getOpcode() <= RETURN;
    }

    public MethodContext getContext() {
        return this.context;
    }

    private int getStackConsumed(final Frame frame) {
        if (!StackSource.ASSERTIONS_DISABLED) {
            if (!(this.insn instanceof AbstractInsnNode)) {
                throw new AssertionError();
            }
        }
        return popCountForOpcode(this.insn.getOpcode());
    }

    private int popCountForOpcode(final int opcode) {
        int result;
        switch (opcode) {
            case 0: {
                result = 0;
                break;
            }
            case 1: {
                result = 0;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                result = 0;
                break;
            }
            case 9:
            case 10: {
                result = 0;
                break;
            }
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53: {
                result = 2;
                break;
            }
            case 54:
            case 55:
            case 56:
            case 57:
            case 58: {
                result = 1;
                break;
            }
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86: {
                result = 3;
                break;
            }
            case 87: {
                result = 1;
                break;
            }
            case 88: {
                result = 2;
                break;
            }
            case 89: {
                result = 1;
                break;
            }
            case 90: {
                result = 2;
                break;
            }
            case 91: {
                result = 3;
                break;
            }
            case 92: {
                result = 2;
                break;
            }
            case 93: {
                result = 3;
                break;
            }
            case 94: {
                result = 4;
                break;
            }
            case 95: {
                result = 2;
                break;
            }
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115: {
                result = 2;
                break;
            }
            case 116:
            case 117:
            case 118:
            case 119: {
                result = 1;
                break;
            }
            case 120:
            case 122:
            case 124:
            case 126:
            case 128:
            case 130: {
                result = 2;
                break;
            }
            case 121:
            case 123:
            case 125:
            case 127:
            case 129:
            case 131: {
                result = 2;
                break;
            }
            case 132: {
                result = 0;
                break;
            }
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143: {
                result = 1;
                break;
            }
            case 144:
            case 145:
            case 146:
            case 147: {
                result = 1;
                break;
            }
            case 148:
            case 149:
            case 150:
            case 151:
            case 152: {
                result = 2;
                break;
            }
            case 153:
            case 154: {
                result = 1;
                break;
            }
            case 155:
            case 156: {
                result = 1;
                break;
            }
            case 157:
            case 158: {
                result = 1;
                break;
            }
            case 159:
            case 161:
            case 163: {
                result = 2;
                break;
            }
            case 160:
            case 162:
            case 164: {
                result = 2;
                break;
            }
            case 165:
            case 166: {
                result = 2;
                break;
            }
            case 167: {
                result = 0;
                break;
            }
            case 168: {
                result = 0;
                break;
            }
            case 169: {
                result = 0;
                break;
            }
            case 170: {
                result = 1;
                break;
            }
            case 171: {
                result = 1;
                break;
            }
            case 172: {
                result = 1;
                break;
            }
            case 173: {
                result = 1;
                break;
            }
            case 174: {
                result = 1;
                break;
            }
            case 175: {
                result = 1;
                break;
            }
            case 176: {
                result = 1;
                break;
            }
            case 177: {
                result = 0;
                break;
            }
            case 178: {
                result = 0;
                break;
            }
            case 179: {
                result = 1;
                break;
            }
            case 180: {
                result = 1;
                break;
            }
            case 181: {
                result = 2;
                break;
            }
            case 182: {
                result = 1 + Type
                        .getArgumentTypes(((MethodInsnNode) this.insn).desc).length;
                break;
            }
            case 183: {
                result = 1 + Type
                        .getArgumentTypes(((MethodInsnNode) this.insn).desc).length;
                break;
            }
            case 184: {
                result = Type
                        .getArgumentTypes(((MethodInsnNode) this.insn).desc).length;
                break;
            }
            case 185: {
                result = 1 + Type
                        .getArgumentTypes(((MethodInsnNode) this.insn).desc).length;
                break;
            }
            case 187: {
                result = 0;
                break;
            }
            case 189: {
                result = 1;
                break;
            }
            case 190: {
                result = 1;
                break;
            }
            case 188: {
                result = 1;
                break;
            }
            case 191: {
                result = 1;
                break;
            }
            case 192: {
                result = 1;
                break;
            }
            case 193: {
                result = 1;
                break;
            }
            case 194: {
                result = 1;
                break;
            }
            case 195: {
                result = 1;
                break;
            }
            case 197: {
                result = ((MultiANewArrayInsnNode) this.insn).dims;
                break;
            }
            case 198: {
                result = 1;
                break;
            }
            case 199: {
                result = 1;
                break;
            }
            default: {
                if (!StackSource.ASSERTIONS_DISABLED) {
                    throw new AssertionError(StackSource.strings[0]);
                }
                result = 0;
                break;
            }
        }
        return result;
    }

    public static String keyOf(final StackSource source) {
        final StringBuffer retVal = new StringBuffer();
        retVal.append(MethodContext.methodKey(source.getContext()));
        return retVal.append(":").append(source.index).append(":")
                .append(source.getInsn().getOpcode()).toString();
    }

    static final boolean ASSERTIONS_DISABLED;
    private static String[] strings = new String[] {
            "unknown opcode",
            "instruction expected",
            "Unable to read stack value: ",
            "stack source has no instruction" };

    static {
        ASSERTIONS_DISABLED = !StackSource.class.desiredAssertionStatus();
    }


    private static char[] toCharBuffer(final String s) {
        final char[] cb = s.toCharArray();
        if (cb.length < 2) {
            final char[] array = cb;
            final int n = 0;
            array[n] ^= 'b';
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
                    array[n] ^= '\n';
                    break;
                }
                case 1: {
                    final char[] array2 = cb;
                    final int n2 = i;
                    array2[n2] ^= '\u0007';
                    break;
                }
                case 2: {
                    final char[] array3 = cb;
                    final int n3 = i;
                    array3[n3] ^= '\u001d';
                    break;
                }
                case 3: {
                    final char[] array4 = cb;
                    final int n4 = i;
                    array4[n4] ^= 'R';
                    break;
                }
                default: {
                    final char[] array5 = cb;
                    final int n5 = i;
                    array5[n5] ^= 'b';
                    break;
                }
            }
        }
        return new String(cb).intern();
    }

}
