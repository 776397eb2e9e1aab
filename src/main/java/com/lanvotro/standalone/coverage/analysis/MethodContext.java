/*
 * Holds the per-method state for an ASM-based dataflow analysis and caches each lazily computed
 * result so that repeated queries reuse it. analyzeFrames supplies the frames that StackSource
 * reads, and indexOf maps an instruction to its list position, which is the position those frames
 * and the source lookups use. getSourceAt keeps one StackSource per position, and addReached
 * records sources without duplicates. getCallResults and analyzeIndex build graph nodes for the
 * method and its locals and pass them to CoverageAnalyzer.analyzeNode, while allocateLocal hands
 * out new local slots above maxLocals.
 */
package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.DataflowInterpreter;
import org.objectweb.asm.tree.analysis.Frame;
import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class MethodContext {
    private final ClassNode classNode;
    private final ClassInfo classInfo;
    /**
     * Receives the MethodCallNode from getCallResults, but only when that node produced a non-null
     * member list.
     */
    private final List analyses;
    /**
     * Maps an Integer instruction position to the single StackSource created for it by
     * getSourceAt.
     */
    private final Map sourcesByIndex;
    /**
     * Each new StackSource is also appended here, after the map lookup has ruled out an existing
     * one.
     */
    private final List sources;
    private Frame[] frames;
    /**
     * Keys from StackSource.keyOf for every source already in reachedValues, so addReached skips
     * repeats.
     */
    private final Set seenKeys;
    private final List reachedValues;
    /**
     * A value of -1 means no slot has been allocated yet, and allocateLocal sets its start on
     * first use.
     */
    private int nextLocal;
    /**
     * The same map goes to every ArgumentValueCollector that runDataflow creates, so entries
     * persist across runs on this method.
     */
    private final Map dataMap;
    private int depth;
    private final String owner;
    private final int access;
    private final String methodName;
    private final String methodDesc;
    private final String[] exceptions;
    private final MethodNode methodNode;
    private List callResults;
    /**
     * Built on the first indexOf call and never rebuilt, so later edits to the instruction list
     * are not reflected.
     */
    private Map insnIndexes;
    private final Map variableNodesByIndex;

    public MethodContext(final String owner, final int access,
                         final String methodName, final String desc, final List exceptions,
                         final MethodNode methodNode, final ClassNode classNode,
                         final ClassInfo classInfo) {
        this.callResults = null;
        this.variableNodesByIndex = new HashMap();
        this.analyses = new ArrayList();
        this.sourcesByIndex = new HashMap();
        this.sources = new SortedSiteList();
        this.dataMap = new HashMap();
        this.insnIndexes = null;
        this.frames = null;
        this.seenKeys = new HashSet();
        this.reachedValues = new ArrayList();
        this.nextLocal = -1;
        this.owner = owner;
        this.access = access;
        this.methodName = methodName;
        this.methodDesc = desc;
        // Internal names are converted to dotted form, so "java/io/IOException" becomes
        // "java.io.IOException". A null list yields an empty array, so getExceptions never returns
        // null.
        if (exceptions != null) {
            this.exceptions = new String[exceptions.size()];
            for (int i = 0; i < exceptions.size(); ++i) {
                this.exceptions[i] = exceptions.get(i).toString().replace('/', '.');
            }
        } else {
            this.exceptions = new String[0];
        }
        this.methodNode = methodNode;
        this.classNode = classNode;
        this.classInfo = classInfo;
    }

    public static String makeKey(final String owner, final String methodName,
                                 final String methodDesc) {
        // Owner and name are joined with no separator, so owner "a/B", name "run" and descriptor
        // "()V" give "a/Brun:()V".
        return owner + methodName + ":" + methodDesc;
    }

    public static String methodKey(final MethodContext context) {
        return makeKey(context.getOwner(), context.getName(), context.getDesc());
    }

    public String getOwner() {
        return this.owner;
    }

    public int getAccess() {
        return this.access;
    }

    public String getName() {
        return this.methodName;
    }

    public String getDesc() {
        return this.methodDesc;
    }

    public String[] getExceptions() {
        return this.exceptions;
    }

    public List getInstructions() {
        return this.methodNode.instructions;
    }

    public List getAnalyses() {
        return this.analyses;
    }

    /**
     * On the first call, or after a run that produced null, this builds a MethodCallNode, has
     * CoverageAnalyzer process it, and caches its members. Later calls return the cached list
     * without analyzing again.
     */
    public List getCallResults(final Set toAnalyze) {
        if (this.callResults == null) {
            final MethodCallNode node = new MethodCallNode(this);
            // Placeholder so that a recursive request during the analysis sees a non-null list.
            this.callResults = new ArrayList();
            CoverageAnalyzer.analyzeNode(node, toAnalyze);
            // If the node reports null members, the cache becomes null again and the node is not
            // recorded, so the next call repeats the analysis.
            this.callResults = node.getMembers();
            if (this.callResults != null) {
                this.analyses.add(node);
            }
        }
        return this.callResults;
    }

    public ClassNode getClassNode() {
        return this.classNode;
    }

    public MethodNode getMethodNode() {
        return this.methodNode;
    }

    public boolean hasMatchingSignature() {
        if (!MethodContext.ASSERTIONS_DISABLED && this.methodDesc == null) {
            throw new AssertionError(MethodContext.strings[3]);
        }
        if (!MethodContext.ASSERTIONS_DISABLED && this.methodName == null) {
            throw new AssertionError(MethodContext.strings[2]);
        }
        // True for methods with a void return that are not constructors: "run" with "(I)V" gives
        // true, while "<init>" with "()V" gives false.
        return this.methodDesc.endsWith(MethodContext.strings[1])
                && !this.methodName.equals(MethodContext.strings[4]);
    }

    /**
     * Runs ASM's Analyzer with a DataflowInterpreter once and keeps the per-instruction frames. On
     * any Throwable the failure is logged at INFO and null is returned, and because frames stays
     * null, the next call tries again.
     */
    public Frame[] analyzeFrames() {
        if (this.frames == null) {
            final DataflowInterpreter interpreter = new DataflowInterpreter();
            final Analyzer analyzer = new Analyzer(interpreter);
            try {
                this.frames = analyzer.analyze(this.classNode, this.methodNode);
            } catch (Throwable e) {
                LoggingConfig.getErrorLogger().log(Level.INFO,
                        MethodContext.strings[5] + e.getMessage(), e);
            }
        }
        return this.frames;
    }

    /**
     * Creates at most one LocalVariableNode per local index and analyzes it when it is created.
     */
    public void analyzeIndex(final int index, final Set toAnalyze) {
        if (this.variableNodesByIndex.get(new Integer(index)) == null) {
            final LocalVariableNode node = new LocalVariableNode(this, index);
            // Registered before analyzeNode runs, so a recursive request for the same index during
            // that analysis finds the node and does not start it again.
            this.variableNodesByIndex.put(new Integer(index), node);
            CoverageAnalyzer.analyzeNode(node, toAnalyze);
        }
    }

    public Map getVariableNodesByIndex() {
        return this.variableNodesByIndex;
    }

    /**
     * Returns the zero-based position of an instruction in getInstructions, which lines up with
     * the frames array from analyzeFrames. When assertions are enabled, an instruction from
     * another method fails the assertion.
     */
    public int indexOf(final AbstractInsnNode insn) {
        if (this.insnIndexes == null) {
            this.insnIndexes = new HashMap();
            final List list = this.getInstructions();
            for (int i = 0; i < list.size(); ++i) {
                this.insnIndexes.put(list.get(i), new Integer(i));
            }
        }
        final Integer i = (Integer) this.insnIndexes.get(insn);
        if (!MethodContext.ASSERTIONS_DISABLED && i == null) {
            throw new AssertionError(MethodContext.strings[0]);
        }
        return i.intValue();
    }

    public ClassInfo getClassInfo() {
        return this.classInfo;
    }

    public StackSource getSourceAt(final AbstractInsnNode insn, final int index) {
        // The lookup uses only the index; insn matters only when a new source is created, and
        // later calls with the same index get the existing object.
        StackSource result = (StackSource) this.sourcesByIndex.get(new Integer(index));
        if (result == null) {
            result = StackSource.create(this, insn, index);
            this.sources.add(result);
            this.sourcesByIndex.put(new Integer(index), result);
        }
        return result;
    }

    public List getReachedValues() {
        return this.reachedValues;
    }

    public void addReached(final StackSource source) {
        // The key combines the method key with the source's index and opcode, so two sources with
        // the same position and opcode in one method count as one.
        final String key = StackSource.keyOf(source);
        if (!this.seenKeys.contains(key)) {
            this.seenKeys.add(key);
            this.reachedValues.add(source);
        }
    }

    /**
     * The first call starts at maxLocals, or at 0 when there is no MethodNode, so with maxLocals 3
     * the first slot returned is 3. Each call then advances by TypeSizes.slotSize(type).
     */
    public int allocateLocal(final Type type) {
        if (this.nextLocal == -1) {
            this.nextLocal = (this.methodNode != null) ? this.methodNode.maxLocals
                    : 0;
        }
        final int slot = this.nextLocal;
        this.nextLocal += TypeSizes.slotSize(type);
        return slot;
    }

    /**
     * Passes its arguments and the shared dataMap to a new ArgumentValueCollector and runs collect
     * on it.
     */
    public void runDataflow(final int depthLimit, final int argBase,
                            final String valueKind, final int depth, final Set visitedKeys,
                            final List collected, final ClassInfoRegistry registry) {
        final ArgumentValueCollector c = new ArgumentValueCollector(this,
                this.dataMap, depthLimit, argBase, valueKind, depth, visitedKeys, collected,
                registry);
        c.collect();
    }

    public int getDepth() {
        return this.depth;
    }

    public void setDepth(final int depth) {
        this.depth = depth;
    }

    /**
     * Computed once in the static initializer; every assertion check in the class is skipped when
     * it is true.
     */
    static final boolean ASSERTIONS_DISABLED;
    /**
     * Index 0 is used by indexOf, 1 and 4 by the signature test, 2 and 3 by the null-field
     * assertions, and 5 is the prefix for the log message on a failed analysis.
     */
    private static String[] strings = new String[] {
            "instruction is not in this method",
            ")V",
            "method name not set",
            "method descriptor not set",
            "<init>",
            "Dataflow analysis failed: " };

    static {
        ASSERTIONS_DISABLED = !MethodContext.class.desiredAssertionStatus();
    }


    private static char[] toCharBuffer(final String s) {
        final char[] cb = s.toCharArray();
        if (cb.length < 2) {
            final char[] array = cb;
            final int n = 0;
            array[n] ^= 'C';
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
                    array[n] ^= 'T';
                    break;
                }
                case 1: {
                    final char[] array2 = cb;
                    final int n2 = i;
                    array2[n2] ^= '\u0010';
                    break;
                }
                case 2: {
                    final char[] array3 = cb;
                    final int n3 = i;
                    array3[n3] ^= '\u001a';
                    break;
                }
                case 3: {
                    final char[] array4 = cb;
                    final int n4 = i;
                    array4[n4] ^= 'o';
                    break;
                }
                default: {
                    final char[] array5 = cb;
                    final int n5 = i;
                    array5[n5] ^= 'C';
                    break;
                }
            }
        }
        return new String(cb).intern();
    }

}
