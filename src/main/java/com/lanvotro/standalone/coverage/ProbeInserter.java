/*
 * Inserts counting probes into a method's bytecode as a forwarding code adapter. At labels,
 * conditional jumps and compare instructions it emits a call that passes the class's counter array
 * and a point index to CoverageManager.increment. It also records a CoverageData point for each
 * probe in the ClassCoverage. The array comes either from a local slot filled once at method start
 * or from a static accessor call at every probe. Label probes are deferred to the next instruction
 * so line numbers can tag them. visitMaxs retypes points after ended flow that nothing jumps to
 * and resets per-method state.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.CodeWriter;
import org.objectweb.asm.Label;
import com.lanvotro.standalone.common.asm.BytecodeUtil;
import com.lanvotro.standalone.common.asm.ForwardingCodeAdapter;
import com.lanvotro.standalone.coverage.analysis.MethodContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.objectweb.asm.Constants.ALOAD;
import static org.objectweb.asm.Constants.ASTORE;
import static org.objectweb.asm.Constants.DCMPG;
import static org.objectweb.asm.Constants.GETSTATIC;
import static org.objectweb.asm.Constants.GOTO;
import static org.objectweb.asm.Constants.ICONST_0;
import static org.objectweb.asm.Constants.ICONST_1;
import static org.objectweb.asm.Constants.IFEQ;
import static org.objectweb.asm.Constants.IFNE;
import static org.objectweb.asm.Constants.IFNONNULL;
import static org.objectweb.asm.Constants.IINC;
import static org.objectweb.asm.Constants.INVOKESTATIC;
import static org.objectweb.asm.Constants.IRETURN;
import static org.objectweb.asm.Constants.JSR;
import static org.objectweb.asm.Constants.LCMP;
import static org.objectweb.asm.Constants.LDC;
import static org.objectweb.asm.Constants.LOOKUPSWITCH;
import static org.objectweb.asm.Constants.MULTIANEWARRAY;
import static org.objectweb.asm.Constants.RETURN;
import static org.objectweb.asm.Constants.TABLESWITCH;

/**
 * Inserts the calls to the coverage runtime at the various coverage points
 * within a method's bytecode.
 *
 */
class ProbeInserter extends ForwardingCodeAdapter
{
   /**
    * States of the recognizer in trackState; each names the opcodes matched so far of a jump,
    * constant, GOTO, constant pattern.
    */
   private static final int STATE_IDLE = 0;
   private static final int STATE_IFNE = 1;
   private static final int STATE_IFNE_ICONST_1 = 2;
   private static final int STATE_IFNE_ICONST_1_GOTO = 3;
   private static final int STATE_IFEQ = 4;
   private static final int STATE_IFEQ_ICONST_0 = 5;
   private static final int STATE_IFEQ_ICONST_0_GOTO = 6;
   private int state = STATE_IDLE;
   /**
    * Probes around the most recent probed conditional jump. jumpPoint sits before it, or is the
    * compare probe before it, and afterJumpPoint sits on its fall-through path. trackState can
    * retype both.
    */
   private PointEntry jumpPoint;
   private PointEntry afterJumpPoint;
   /**
    * One probe entry per label within the current method, cleared in visitMaxs. The fresh labels
    * made for jump and compare probes get entries of their own.
    */
   private final Map pointsByLabel = new HashMap();
   /**
    * Count of original instructions visited in this method, stored as the start of each new point.
    * Inserted probe code is not counted.
    */
   private int insnCount;
   /**
    * Jump opcode to let through without probes; 0 means none, since no jump opcode is 0.
    */
   private int pendingJumpOpcode = 0;
   /**
    * True right after a return or GOTO, until the next instruction. A label seen while it is true
    * is recorded in lineLabels.
    */
   private boolean flowEnded;
   /**
    * Set by a compare instruction so that the following conditional jump reuses the compare's
    * probe instead of emitting its own.
    */
   private boolean afterCompare;
   /**
    * Label visited but not yet probed; the next instruction visit emits its probe.
    */
   private Label lastLabel;
   /**
    * visitedLabels tells a backward jump from a forward one. jumpTargets collects every label
    * reached by a jump, a switch or an exception handler. lineLabels holds labels that follow
    * ended flow.
    */
   private final List visitedLabels = new ArrayList();
   private final List jumpTargets = new ArrayList();
   private final List lineLabels = new ArrayList();
   private final ClassCoverage coverage;
   private final int methodIndex;
   private final MethodContext analysis;
   /**
    * Local slot holding the cached counter array, or negative to fetch the array through a static
    * call at every probe.
    */
   private final int localSlotOffset;
   /**
    * startLabel and endLabel bracket the whole method for the local variable entry of the cached
    * array slot.
    */
   private final Label startLabel = new Label();
   private final Label endLabel = new Label();

   protected ProbeInserter(ClassCoverage coverage, 
                           int methodIndex,
                           int localSlotOffset, 
                           CodeVisitor delegate, 
                           MethodContext analysis)
   {
      super(delegate);
      this.coverage = coverage;
      this.methodIndex = methodIndex;
      this.localSlotOffset = localSlotOffset;
      this.analysis = analysis;
      // Emitted through super, so the start label is not tracked and never gets a probe.
      super.visitLabel(startLabel);
      if (localSlotOffset >= 0)
      {
         // Calls the class's own static accessor, which returns int[], once at method entry and
         // stores the array in the reserved slot.
         getDelegate().visitMethodInsn(INVOKESTATIC,
                                 coverage.getClassName().replace('.', '/'),
                                 encodedStrings[0],
                                 encodedStrings[2]);
         getDelegate().visitVarInsn(ASTORE, localSlotOffset);
      }
   }

   public void visitTryCatchBlock(Label start, 
                                  Label end, 
                                  Label handler, 
                                  String type)
   {
      // Handler labels count as jump targets, so visitMaxs does not retype their points to -1.
      jumpTargets.add(handler);
      super.visitTryCatchBlock(start, end, handler, type);
   }

   public void visitInsn(int opcode)
   {
      flushPendingLabel();
      trackState(opcode);
      // For LCMP through DCMPG, a probe with type 1 goes before the compare, keyed by a fresh
      // label. That probe also serves as the pre-jump probe of the conditional jump that follows.
      if (opcode >= LCMP && opcode <= DCMPG)
      {
         pendingJumpOpcode = 0;
         Label ifTrue = new Label();
         jumpPoint = probeFor(ifTrue);
         jumpPoint.point.setType(1);
         emitProbe(jumpPoint);
         afterCompare = true;
      }
      // IRETURN through RETURN end flow. flowEnded survives only if a label comes next, since any
      // instruction visit clears it.
      if (opcode >= IRETURN && opcode <= RETURN)
      {
         flowEnded = true;
      }
      super.visitInsn(opcode);
      insnCount++;
   }

   public void visitIntInsn(int opcode, int operand)
   {
      flushPendingLabel();
      trackState(opcode);
      super.visitIntInsn(opcode, operand);
      insnCount++;
   }

   public void visitVarInsn(int opcode, int var)
   {
      flushPendingLabel();
      trackState(opcode);
      super.visitVarInsn(opcode, remapLocal(var));
      insnCount++;
   }

   public void visitTypeInsn(int opcode, String desc)
   {
      flushPendingLabel();
      trackState(opcode);
      super.visitTypeInsn(opcode, desc);
      insnCount++;
   }

   public void visitFieldInsn(int opcode,
                              String owner,
                              String name,
                              String desc)
   {
      flushPendingLabel();
      trackState(opcode);
      super.visitFieldInsn(opcode, owner, name, desc);
      // After GETSTATIC of a field whose name starts with class$, the next IFNONNULL passes
      // without probes; after $assertionsDisabled, the next IFNE does. The flag stays set until a
      // jump with that opcode, a compare or a probed conditional jump clears it.
      if (opcode == GETSTATIC && name.startsWith(encodedStrings[7]))
      {
         pendingJumpOpcode = IFNONNULL;
      }
      else if (opcode == GETSTATIC && name.equals(encodedStrings[8]))
      {
         pendingJumpOpcode = IFNE;
      }
      insnCount++;
   }

   public void visitMethodInsn(int opcode,
                               String owner,
                               String name,
                               String desc)
   {
      flushPendingLabel();
      trackState(opcode);
      super.visitMethodInsn(opcode, owner, name, desc);
      insnCount++;
   }

   public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
   {
      flushPendingLabel();
      // The default label and every case label are jump targets, which keeps their points out of
      // the -1 retyping in visitMaxs.
      jumpTargets.add(dflt);
      for (int index = 0; index < labels.length; index++)
      {
         jumpTargets.add(labels[index]);
      }
      trackState(LOOKUPSWITCH);
      super.visitLookupSwitchInsn(dflt, keys, labels);
      insnCount++;
   }

   public void visitMultiANewArrayInsn(String name, int dims)
   {
      flushPendingLabel();
      trackState(MULTIANEWARRAY);
      super.visitMultiANewArrayInsn(name, dims);
      insnCount++;
   }

   public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels)
   {
      flushPendingLabel();
      jumpTargets.add(dflt);
      for (int index = 0; index < labels.length; index++)
      {
         jumpTargets.add(labels[index]);
      }
      trackState(TABLESWITCH);
      super.visitTableSwitchInsn(min, max, dflt, labels);
      insnCount++;
   }

   public void visitJumpInsn(int opcode, Label label)
   {
      // trackState runs before the jump is handled, so for IFNE or IFEQ the state has already
      // advanced when this jump's probes become jumpPoint and afterJumpPoint.
      trackState(opcode);
      flushPendingLabel();
      jumpTargets.add(label);

      // JSR passes without probes and does not end flow.
      if (opcode == JSR)
      {
         super.visitJumpInsn(opcode, label);
      }
      else if (opcode == GOTO)
      {
         flowEnded = true;
         super.visitJumpInsn(opcode, label);
      }
      else if (opcode == pendingJumpOpcode)
      {
         pendingJumpOpcode = 0;
         super.visitJumpInsn(opcode, label);
      }
      else
      {
         // True when the target label was already visited, that is, for a backward jump.
         boolean isConditional = visitedLabels.contains(label);
         if (afterCompare)
         {
            // nothing to do here...     
         }
         else
         {
            // A forward jump gets a type 1 probe before it and a type 2 probe after it; a backward
            // jump swaps these to 2 and 1. After a compare, the compare's probe stands in for the
            // one before the jump.
            pendingJumpOpcode = 0;
            jumpPoint = probeFor(new Label());
            jumpPoint.point.setType((isConditional?2:1));
            emitProbe(jumpPoint);
         }
         super.visitJumpInsn(opcode, label);
         // Emitted right after the jump instruction, so it runs only on the path that does not
         // take the jump, while the pre-jump probe runs on every arrival.
         afterJumpPoint = probeFor(new Label());
         afterJumpPoint.point.setType((isConditional?1:2));
         emitProbe(afterJumpPoint);
      }
      insnCount++;
      afterCompare = false;
   }

   public void visitLabel(Label label)
   {
      // The label is forwarded now but probed later by flushPendingLabel; of several consecutive
      // labels, only the last gets a probe.
      super.visitLabel(label);
      // A label right after a return or GOTO can only be reached by a jump. visitMaxs retypes its
      // point to -1 unless something targets it.
      if (flowEnded)
      {
         lineLabels.add(label);
         flowEnded = false;
      }
      lastLabel = label;
      visitedLabels.add(label);
   }

   public void visitLocalVariable(String name,
                                  String desc,
                                  Label start,
                                  Label end,
                                  int index)
   {
      super.visitLocalVariable(name, desc, start, end, remapLocal(index));
   }

   /**
    * Original slots at or above the reserved slot move up by one: with offset 3, slot 3 becomes 4
    * and slot 2 stays 2. visitMaxs adds 1 to maxLocals to match.
    */
   private int remapLocal(int index)
   {
      return (localSlotOffset >= 0 && index >= localSlotOffset ? index + 1
                                                               : index);
   }

   public void visitLdcInsn(Object cst)
   {
      trackState(LDC);
      flushPendingLabel();
      super.visitLdcInsn(cst);
      insnCount++;
   }

   public void visitIincInsn(int var, int increment)
   {
      trackState(IINC);
      flushPendingLabel();
      super.visitIincInsn(remapLocal(var), increment);
      insnCount++;
   }

   public void visitLineNumber(int line, Label start)
   {
      super.visitLineNumber(line, start);
      // ASM 1.5.3 visits a line number right after its label, before the label's probe is made
      PointEntry entry = start == lastLabel ? probeFor(start) : (PointEntry)pointsByLabel.get(start);
      if (entry != null)
      {
         CoverageData data = entry.point;
         // A point tied to a line number gets type 0, overriding any type set before.
         data.setType(0);
         data.setLine(line);
      }
   }

   public void visitMaxs(int maxStack, int maxLocals)
   {
      // endLabel closes the range of the cached-array local variable entry.
      super.visitLabel(endLabel);
      if (localSlotOffset >= 0)
      {
         super.visitLocalVariable(encodedStrings[5],
                                      encodedStrings[6],
                                      startLabel,
                                      endLabel,
                                      localSlotOffset);
      }
      super.visitMaxs(maxStack, (localSlotOffset < 0 ? maxLocals	: maxLocals + 1));
      // This is done here because every jump, switch and handler of the method has been visited by
      // now. Labels after ended flow that nothing targets get their points retyped to -1.
      lineLabels.removeAll(jumpTargets);
      for (Iterator iter = lineLabels.iterator(); iter.hasNext();)
      {
         Label label = (Label)iter.next();
         PointEntry entry = (PointEntry)pointsByLabel.get(label);
         if (entry != null)
         {
            entry.point.setType(-1);
         }
      }
      flowEnded = false;
      insnCount = 0;
      pointsByLabel.clear();
      if (getDelegate() instanceof CodeWriter && analysis != null)
      {
         CodeWriter writer = (CodeWriter)getDelegate();
         // Records the size of the emitted code, probes included, on the method's analysis
         // context.
         analysis.setDepth(writer.getCodeSize());
      }
   }

   /**
    * This is called before any method which emits code into the object
    * code stream.  That way, we insert the probe call at the very first point
    * in the method for a given label.
    */
   private void flushPendingLabel()
   {
      // Clearing flowEnded means the next label counts as following ended flow only if the
      // instruction about to be visited itself ends flow.
      flowEnded = false;
      if (lastLabel != null)
      {
         // Clearing lastLabel ensures a label gets at most one emitted probe.
         emitProbe(probeFor(lastLabel));
         lastLabel = null;
      }
   }

   /**
    * Recognizes the IFNE/IFEQ, ICONST, GOTO, ICONST sequence that produces
    * a boolean value, and marks the probes of that jump with type -1.
    * @param opcode the opcode to track.
    */
   private void trackState(int opcode)
   {
      // Take IFNE L1, ICONST_1, GOTO L2, L1: ICONST_0. It walks IDLE, IFNE, IFNE_ICONST_1,
      // IFNE_ICONST_1_GOTO, and on ICONST_0 retypes both probes of the IFNE to -1. Label visits do
      // not call trackState, so L1 does not break the sequence, but any other opcode returns to
      // IDLE.
      switch (state)
      {
         case STATE_IDLE:
            if (opcode == IFNE)
            {
               state = STATE_IFNE;
            }
            else if (opcode == IFEQ)
            {
               state = STATE_IFEQ;
            }
            break;
   
         case STATE_IFNE:
            if (opcode == ICONST_1)
            {
               state = STATE_IFNE_ICONST_1;
            }
            else
            {
               state = STATE_IDLE;
            }
            break;
   
         case STATE_IFEQ:
            if (opcode == ICONST_0)
            {
               state = STATE_IFEQ_ICONST_0;
            }
            else
            {
               state = STATE_IDLE;
            }
            break;
   
         case STATE_IFNE_ICONST_1:
            if (opcode == GOTO)
            {
               state = STATE_IFNE_ICONST_1_GOTO;
            }
            else
            {
               state = STATE_IDLE;
            }
            break;
   
         case STATE_IFEQ_ICONST_0:
            if (opcode == GOTO)
            {
               state = STATE_IFEQ_ICONST_0_GOTO;
            }
            else
            {
               state = STATE_IDLE;
            }
            break;
   
         case STATE_IFEQ_ICONST_0_GOTO:
            if (opcode == ICONST_1)
            {
               afterJumpPoint.point.setType(-1);
               jumpPoint.point.setType(-1);
            }
            state = STATE_IDLE;
            break;
   
         case STATE_IFNE_ICONST_1_GOTO:
            if (opcode == ICONST_0)
            {
               afterJumpPoint.point.setType(-1);
               jumpPoint.point.setType(-1);
            }
            state = STATE_IDLE;
            break;
            
         default:
            assert false;
      }
   }

   private void emitProbe(PointEntry entry)
   {
      // With a reserved slot, the cached array is loaded; otherwise the class's static accessor is
      // called to get it.
      if (localSlotOffset >= 0)
      {
         getDelegate().visitVarInsn(ALOAD, localSlotOffset);
      }
      else
      {
         String ownerName = coverage.getClassName().replace('.', '/');
         getDelegate().visitMethodInsn(INVOKESTATIC,
                                 ownerName,
                                 encodedStrings[0],
                                 encodedStrings[2]);
      }
      
      // Pushes the point index, then calls CoverageManager.increment with the array and the index.
      // The code is emitted through getDelegate, so it bypasses this adapter's state tracking and
      // is not counted in insnCount.
      BytecodeUtil.pushInt(getDelegate(), entry.index);
      getDelegate().visitMethodInsn(INVOKESTATIC,
                              encodedStrings[1],
                              encodedStrings[4],
                              encodedStrings[3]);
   }

   private PointEntry probeFor(Label label)
   {
      // One entry per label: repeated calls return the same entry without adding another point.
      PointEntry entry = (PointEntry)pointsByLabel.get(label);
      if (entry == null)
      {
         CoverageData data = new CoverageData();
         data.setMethodIndex(methodIndex);
         data.setStart(insnCount);
         // The index is the raw point count just before addPoint, and start is the instruction
         // count so far. With 7 points recorded and 12 instructions visited, the new entry gets
         // index 7 and start 12.
         entry = new PointEntry(coverage.getRawPoints().size(), data);
         pointsByLabel.put(label, entry);
         coverage.addPoint(data);
      }
      return entry;
   }

    private static char[] scrambleChars(String s) {
    char[] ac = s.toCharArray();
    if (ac.length < 2)
        ac[0] ^= '\022';
    return ac;
}

private static String unscramble(char ac[]) {
char ac1[] = ac;
for (int loop1 = 0, loop1End = ac1.length; loop1 < loop1End; loop1++) {
    ac1[loop1] ^= (new int[] {
        '2', 'Y', 'e', '\004', '\022'
    })
        [loop1 % 5];
}

return new String(ac1).intern();
}

     private static String encodedStrings[] = {
        "$lanvotro_cvg",
        "com/lanvotro/standalone/coverage/CoverageManager",
        "()[I",
        "([II)V",
        "increment",
        "$lanvotro_inc",
        "[I",
        "class$",
        "$assertionsDisabled"  
     };
}
