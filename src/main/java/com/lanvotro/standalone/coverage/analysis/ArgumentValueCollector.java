/*
 * Scans one method's bytecode for comparisons between a chosen argument and a constant, and
 * collects those constants as boxed values of the type named by valueKind. collect turns the
 * argument position into a local slot, checks the shared visited set and the per-key cache, then
 * sends the instruction list to the scanner for that type. When a call instruction takes the
 * tracked argument as one of its stack sources, the walk continues into the callee via
 * ClassInfoRegistry and MethodContext.runDataflow, one level deeper, until depthLimit is reached.
 * Callee results go straight into the shared collected list, while the cache holds only each
 * method's own constants.
 */
package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.objectweb.asm.Constants.*;

public class ArgumentValueCollector {
    /**
     * Used to find the callee's ClassInfo when a call passes the tracked argument onward.
     */
    private final ClassInfoRegistry registry;

    private final MethodContext method;

    /**
     * Keys of method plus slot already handled in this walk; handed to every callee walk, so each
     * pair is scanned at most once and recursive call chains end.
     */
    private final Set visitedKeys;

    /**
     * Output list shared with callee walks: propagateToCallee passes it down, so values found in
     * callees land here directly rather than in this method's cached list.
     */
    private final List collected;

    /**
     * Callee walks start only while depth is below this limit, and each one runs with depth + 1,
     * so with a limit of 2 a walk starting at depth 0 goes at most two calls deep.
     */
    private final int depthLimit;

    /**
     * Zero-based argument position that collect turns into a local variable slot.
     */
    private final int argBase;

    /**
     * Chooses which comparison opcodes are scanned and which boxed type is stored: the names at
     * strings[3] to strings[9].
     */
    private final String valueKind;

    private final int depth;

    /**
     * Maps method key plus slot to the list of constants that method itself compares the argument
     * against.
     */
    private final Map cache;

    /**
     * Indexes 0 to 2 are assertion messages; indexes 3 to 9 are the type names matched against
     * valueKind.
     */
    private static String[] strings = {"comparison expects two inputs",
            "comparison expects two inputs",
            "comparison with zero expects one input", "int",
            "char", "short", "byte",
            "long",
            "double", "float"};

    public ArgumentValueCollector(MethodContext method, Map cache, int depthLimit, int argBase, String valueKind,
            int depth, Set visitedKeys, List collected, ClassInfoRegistry registry) {
        this.method = method;
        this.cache = cache;
        this.depthLimit = depthLimit;
        this.argBase = argBase;
        this.valueKind = valueKind;
        this.depth = depth;
        this.visitedKeys = visitedKeys;
        this.collected = collected;
        this.registry = registry;
    }

    /**
     * Adds this method's constants for the argument to collected, and through callee walks the
     * constants of methods the argument is passed to.
     */
    public void collect() {
        int methodAccess = method.getAccess();
        // Abstract and native methods have no instructions to scan.
        if (Modifier.isAbstract(methodAccess) || Modifier.isNative(methodAccess))
            return;

        // Instance methods keep the receiver in slot 0, so arguments start one slot later: argBase
        // 0 is slot 0 in a static method and slot 1 in an instance method.
        int argNum = Modifier.isStatic(methodAccess) ? argBase : argBase + 1;
        String key = MethodContext.methodKey(method) + argNum;
        // Checked before the cache, so a pair already reached in this walk adds nothing a second
        // time.
        if (visitedKeys.contains(key))
            return;
        visitedKeys.add(key);

        // A cache hit adds only the constants this method compared directly and does not walk its
        // callees again.
        List results = (List) cache.get(key);
        if (results != null) {
            collected.addAll(results);
            return;
        }

        // The empty list is cached before scanning and filled in place by the scanners, so the
        // cache ends up holding the final contents.
        results = new ArrayList();
        cache.put(key, results);

        List instructions = method.getInstructions();

        // Any valueKind other than long, float or double goes to the int scanner, which stores
        // values only for byte, short, char and int.
        if (valueKind.equals(strings[7])) {
            collectLongs(instructions, argNum, results);
        } else if (valueKind.equals(strings[9])) {
            collectFloats(instructions, argNum, results);
        } else if (valueKind.equals(strings[8])) {
            collectDoubles(instructions, argNum, results);
        } else {
            collectIntegers(instructions, results, argNum);
        }

        collected.addAll(results);
    }

    /**
     * Records the constant from each int compare-and-branch whose variable operand is argSlot;
     * every other call instruction is checked for passing argSlot into a callee.
     */
    public void collectIntegers(List instructions, List results, int argSlot) {
        for (int i = 0; i < instructions.size(); i++) {
            Object obj = instructions.get(i);
            if (!(obj instanceof AbstractInsnNode))
                continue;
            AbstractInsnNode insn = (AbstractInsnNode) obj;
            LocalConstant constant = readLocalConstant(insn, i);
            // A null result, the -1 marker or a different slot means this instruction is not a
            // comparison of the argument.
            if (constant == null || constant.var == -1 || constant.var != argSlot) {
                // Each stack source of the call is checked, so the walk follows argSlot into the
                // callee whatever position it is passed in.
                if (insn instanceof MethodInsnNode && depthLimit > depth) {
                    StackSource backwardSource = StackSource.create(method, insn, i);

                    List upInputs = backwardSource.getSources();
                    for (int j = 0; j < upInputs.size(); j++)
                        propagateToCallee(upInputs, j, argSlot, registry, insn, depthLimit, depth, valueKind,
                                visitedKeys, collected);
                }
                continue;
            }
            // The int constant is narrowed to the requested type, so comparing against 300 with
            // valueKind "byte" stores (byte) 300, which is 44.
            if (valueKind.equals(strings[6])) {
                results.add(new Byte((byte) constant.value));
            } else if (valueKind.equals(strings[5])) {
                results.add(new Short((short) constant.value));
            } else if (valueKind.equals(strings[4])) {
                results.add(new Character((char) constant.value));
            } else if (valueKind.equals(strings[3])) {
                results.add(new Integer(constant.value));
            }
        }

    }

    /**
     * Records constants from double comparisons against argSlot; for x > 2.0 the code loads x,
     * pushes 2.0 and runs DCMPL, so 2.0 is stored.
     */
    private void collectDoubles(List instructions, int argSlot, List results) {
        for (int i = 0; i < instructions.size(); i++) {
            Object obj = instructions.get(i);
            if (!(obj instanceof AbstractInsnNode))
                continue;
            AbstractInsnNode insn = (AbstractInsnNode) obj;
            if (insn.getOpcode() == DCMPL || insn.getOpcode() == DCMPG) {
                StackSource backwardSource = StackSource.create(method, insn, i);

                List inputs = backwardSource.getSources();
                // Checked only when assertions are enabled.
                assert inputs.size() >= 2 : strings[0];

                // Only a comparison whose first source loads argSlot is used, and only when the
                // second source is a constant that toNumber can read.
                if ((inputs.get(0) instanceof VarInsnNode) && ((VarInsnNode) inputs.get(0)).var == argSlot) {
                    Number num = toNumber(inputs.get(1));
                    if (num != null)
                        results.add(new Double(num.doubleValue()));
                }
            } else {
                // Call instructions are followed into callees the same way as in collectIntegers.
                if (insn instanceof MethodInsnNode && depthLimit > depth) {
                    StackSource backwardSource = StackSource.create(method, insn, i);

                    List upInputs = backwardSource.getSources();
                    for (int j = 0; j < upInputs.size(); j++)
                        propagateToCallee(upInputs, j, argSlot, registry, insn, depthLimit, depth, valueKind,
                                visitedKeys, collected);
                }
            }
        }

    }

    /**
     * Same scan as collectDoubles for FCMPL and FCMPG, storing the constant as a Float.
     */
    private void collectFloats(List instructions, int argSlot, List results) {
        for (int i = 0; i < instructions.size(); i++) {
            Object obj = instructions.get(i);
            if (!(obj instanceof AbstractInsnNode))
                continue;
            AbstractInsnNode insn = (AbstractInsnNode) obj;
            if (insn.getOpcode() == FCMPL || insn.getOpcode() == FCMPG) {
                StackSource backwardSource = StackSource.create(method, insn, i);

                List inputs = backwardSource.getSources();
                assert inputs.size() >= 2 : strings[0];

                if ((inputs.get(0) instanceof VarInsnNode) && ((VarInsnNode) inputs.get(0)).var == argSlot) {
                    Number num = toNumber(inputs.get(1));
                    if (num != null)
                        results.add(new Float(num.floatValue()));
                }
            } else {
                if (insn instanceof MethodInsnNode && depthLimit > depth) {
                    StackSource backwardSource = StackSource.create(method, insn, i);

                    List upInputs = backwardSource.getSources();
                    for (int j = 0; j < upInputs.size(); j++)
                        propagateToCallee(upInputs, j, argSlot, registry, insn, depthLimit, depth, valueKind,
                                visitedKeys, collected);
                }
            }
        }
    }

    /**
     * Continues the walk into the called method when the stack source at position j loads argSlot.
     */
    private void propagateToCallee(List inputs, int j, int argSlot, ClassInfoRegistry classInfoRegistry,
            AbstractInsnNode insn, int depthLimit, int depth, String valueKind, Set visitedKeys, List collected) {
        Object input = inputs.get(j);
        if (!(input instanceof VarInsnNode) || ((VarInsnNode) input).var != argSlot)
            return;

        // Callers reach here only for a MethodInsnNode, so the cast holds.
        MethodInsnNode minsn = (MethodInsnNode) insn;
        // The owner is in slash form and is converted to the dotted form used as the registry key;
        // classes never registered give null and end the walk here.
        ClassInfo calleeClassInfo = classInfoRegistry.getClassInfo(ClassInfo.toDottedName(minsn.owner.replace('/',
                '.')));
        if (calleeClassInfo != null) {
            MethodContext calleeContext = calleeClassInfo.getMethod(MethodContext.makeKey(calleeClassInfo.getName(),
                    minsn.name, minsn.desc));
            if (calleeContext != null)
                calleeContext.runDataflow(depthLimit, j - 1, valueKind, depth + 1, visitedKeys, collected,
                        classInfoRegistry);
        }
    }

    /**
     * Records constants from long comparisons against argSlot; n == 5L loads n, pushes 5 and runs
     * LCMP, so 5 is stored.
     */
    private void collectLongs(List instructions, int argSlot, List results) {
        for (int i = 0; i < instructions.size(); i++) {
            Object obj = instructions.get(i);
            if (!(obj instanceof AbstractInsnNode))
                continue;
            AbstractInsnNode insn = (AbstractInsnNode) obj;
            if (insn.getOpcode() == LCMP) {
                StackSource backwardSource = StackSource.create(method, insn, i);

                List inputs = backwardSource.getSources();
                assert inputs.size() >= 2 : strings[0];

                if ((inputs.get(0) instanceof VarInsnNode) && ((VarInsnNode) inputs.get(0)).var == argSlot) {
                    Number num = toNumber(inputs.get(1));
                    if (num != null)
                        results.add(new Long(num.longValue()));
                }
            } else {
                if (insn instanceof MethodInsnNode && depthLimit > depth) {
                    StackSource backwardSource = StackSource.create(method, insn, i);

                    List upInputs = backwardSource.getSources();
                    for (int j = 0; j < upInputs.size(); j++)
                        propagateToCallee(upInputs, j, argSlot, registry, insn, depthLimit, depth, valueKind,
                                visitedKeys, collected);
                }
            }
        }
    }

    /**
     * Returns the slot and int constant of a compare-and-branch on a local variable, with -1 in
     * both fields when there is no usable constant.
     */
    private LocalConstant readLocalConstant(AbstractInsnNode insn, int j) {
        LocalConstant constant = new LocalConstant();
        switch (insn.getOpcode()) {
        case IF_ICMPEQ:
        case IF_ICMPNE:
        case IF_ICMPLT:
        case IF_ICMPGE:
        case IF_ICMPGT:
        case IF_ICMPLE:
            // Two-operand int branches: the first source must load a variable and the second must
            // be a constant.
            StackSource backwardSource = StackSource.create(method, insn, j);

            List inputs = backwardSource.getSources();
            assert inputs.size() >= 2 : strings[1];

            if (!(inputs.get(0) instanceof AbstractInsnNode))
                return constant;
            AbstractInsnNode input = (AbstractInsnNode) inputs.get(0);
            if (input instanceof VarInsnNode) {
                constant.var = ((VarInsnNode) input).var;
                Number num = toNumber(inputs.get(1));
                // A second operand that is not a constant, such as another variable, marks the
                // result as no match.
                if (num == null) {
                    constant.var = -1;
                    constant.value = -1;
                } else {
                    constant.value = num.intValue();
                }

            }
            break;

        // These branches compare one value with zero, so the constant is 0; if (x != 0) loads x
        // and branches with IFEQ, which records slot x and value 0.
        case IFEQ:
        case IFNE:
        case IFLT:
        case IFGE:
        case IFGT:
        case IFLE:
            StackSource backwardSource1 = StackSource.create(method, insn, j);

            List inputs1 = backwardSource1.getSources();
            assert inputs1.size() >= 1 : strings[2];

            if (!(inputs1.get(0) instanceof AbstractInsnNode))
                return constant;
            AbstractInsnNode input1 = (AbstractInsnNode) inputs1.get(0);
            if (input1 instanceof VarInsnNode) {
                constant.var = ((VarInsnNode) input1).var;
                constant.value = 0;
            }
            break;

        // Any other opcode is marked as no comparison.
        default:
            constant.var = -1;
            constant.value = -1;
            break;
        }
        return constant;
    }

    /**
     * Returns the constant an instruction pushes, boxed, or null when it pushes no known constant,
     * such as a variable load.
     */
    public Number toNumber(Object backwardSource) {
        Number res = null;
        if (backwardSource instanceof AbstractInsnNode) {
            AbstractInsnNode inInsn = (AbstractInsnNode) backwardSource;
            // Opcodes 18 to 20 are ldc, ldc_w and ldc2_w; only numeric constants are returned, so
            // a String or Type constant gives null.
            if (inInsn.getOpcode() >= 18 && inInsn.getOpcode() < 21) {
                if (((LdcInsnNode) backwardSource).cst instanceof Number)
                    res = (Number) ((LdcInsnNode) backwardSource).cst;
            } else if (inInsn.getOpcode() >= BIPUSH && inInsn.getOpcode() <= SIPUSH) {
                res = new Integer(((IntInsnNode) backwardSource).operand);
            } else
                switch (inInsn.getOpcode()) {
                default:
                    break;

                case ICONST_M1:
                    res = new Integer(-1);
                    break;

                case ICONST_0:
                    res = new Integer(0);
                    break;

                case ICONST_1:
                    res = new Integer(1);
                    break;

                case ICONST_2:
                    res = new Integer(2);
                    break;

                case ICONST_3:
                    res = new Integer(3);
                    break;

                case ICONST_4:
                    res = new Integer(4);
                    break;

                case ICONST_5:
                    res = new Integer(5);
                    break;

                case LCONST_0:
                    res = new Long(0L);
                    break;

                case LCONST_1:
                    res = new Long(1L);
                    break;

                case FCONST_0:
                    res = new Float(0.0F);
                    break;

                case FCONST_1:
                    res = new Float(1.0F);
                    break;

                case FCONST_2:
                    res = new Float(2.0F);
                    break;

                case DCONST_0:
                    res = new Double(0.0D);
                    break;

                case DCONST_1:
                    res = new Double(1.0D);
                    break;
                }
        }
        return res;
    }
    
    private static char[] xorChars(String in){
		char[] c = in.toCharArray();
		if (c.length<2){int h=92;c[0]=(char)(c[0]^h);}
		return c;
	}

	private static String decodeString(char[]in){
		int i=0;
		int d;
		char[] c =in;
		for (d=c.length;i<d;++i){
			switch(i%5){
			case 3:{
				c[i]=(char)(c[i]^18);
				break;
			}

			case 0:{
				c[i]=(char)(c[i]^116);
				break;
			}

			case 2:{
				c[i]=(char)(c[i]^80);
				break;
			}

			case 1:{
				c[i]=(char)(c[i]^127);
				break;
			}

			case 4:{
				c[i]=(char)(c[i]^92);
				break;
			}

			}
		}
		return new String(c).intern();
		
	}
}
