/*
 * Fills coverage nodes with the code sites that touch what each node stands for. analyzeNode is
 * the entry point: it uses each node's description as a key in the caller's seen set and then
 * dispatches by kind. Method calls go to ReturnMarker.trackReturns. Local variables and fields are
 * matched against instructions, and each match is recorded through addMember as the StackSource
 * built by getSourceAt.
 */
package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.DataflowValue;
import org.objectweb.asm.tree.analysis.Frame;
import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import static org.objectweb.asm.Constants.INVOKESTATIC;

/**
 * Logic for gathering and maintaining test case coverage data.
 * 
 */
public class CoverageAnalyzer {
    /**
     * seen holds description strings and is changed here, so a walk sharing one set analyzes each
     * description once; any later node with the same description is only flagged visited.
     */
    public static void analyzeNode(CoverageNode node, Set seen) {
        String desc = node.getDescription();
    
        if (seen.contains(desc)) {
          node.setVisited(true);
    
          return;
        }
    
        seen.add(desc);
    
        if (node.getKind() == CoverageNode.KIND_METHOD_CALL) {
          MethodCallNode methodNode = (MethodCallNode) node;
    
          // An abstract method has no body to scan, so this returns with the description already
          // in seen and the node left unvisited.
          if (Modifier.isAbstract(methodNode.getMethodInfo().getAccess())) return;
          ReturnMarker.trackReturns(methodNode);
    
        } else if (node.getKind() == CoverageNode.KIND_LOCAL_VARIABLE) {
          analyzeLocalVariable((LocalVariableNode) node);
        }
    
        if (node.getKind() == CoverageNode.KIND_FIELD_ACCESS) {
          analyzeFieldAccess((FieldAccessNode) node);
        }
    
        node.setVisited(true);
      }
    
      private static void analyzeFieldAccess(FieldAccessNode node) {
        List allClasses = new ArrayList();
        allClasses.add(node.getFieldInfo().getClassInfo());
        prepareList(allClasses);
        
        
        // Only the field's own class is scanned, since prepareList adds nothing to the list.
        for (int i = 0; i < allClasses.size(); i++) {
          ClassInfo classInfo = (ClassInfo) allClasses.get(i);
        
          classInfo.loadMethods();
          List allMethods = classInfo.getMethods();
          for (int p = 0; p < allMethods.size(); p++) {
            MethodContext method = (MethodContext) allMethods.get(p);
            List instructions = method.getInstructions();
    
            for (int j = 0; j < instructions.size(); j++) {
              Object insn = instructions.get(j);
              if (insn instanceof FieldInsnNode) {
                FieldNode field = node.getFieldInfo().getFieldNode();
                // The owner is compared with the class node's internal slash-separated name, the
                // form FieldInsnNode stores.
                if (field.name.equals(((FieldInsnNode) insn).name) && field.desc.equals(((FieldInsnNode) insn).desc)
                    && node.getFieldInfo().getClassNode().name.equals(((FieldInsnNode) insn).owner)) {
                  // found a match.
                  node.addMember(method.getSourceAt((FieldInsnNode) insn, j));
                }
              }
            }
          }
        }
      }
    
      private static void prepareList(List allClasses) {
        // Leaves the list unchanged.
      }
    
      private static void analyzeLocalVariable(LocalVariableNode var) {
        MethodContext ctx = var.getMethodInfo();
        if (Modifier.isAbstract(ctx.getAccess())) return;
    
        MethodNode method = ctx.getMethodNode();
        assert method != null :NO_METHOD_NODE;
    
        List instructions = ctx.getInstructions();
        // Each VarInsnNode on the variable's slot is a direct load or store and is recorded at its
        // own position.
        for (int i = 0, size = instructions.size(); i < size; i++) {
          if (instructions.get(i) instanceof VarInsnNode) {
            AbstractInsnNode insn = (AbstractInsnNode) instructions.get(i);
            if (((VarInsnNode) insn).var == var.getIndex()) {
              var.addMember(ctx.getSourceAt(insn, i));
            }
          } else {
            if (instructions.get(i) instanceof MethodInsnNode) {
              // frames[i] is the state just before the call, with its arguments still on the
              // operand stack; ASM leaves a frame null for unreachable code, which the assert
              // rejects.
              Frame[] frames = ctx.analyzeFrames();
              assert frames != null :NO_FRAMES;
              Frame frame = frames[i];
              assert frame != null :NO_FRAME;
              MethodInsnNode methodCall = (MethodInsnNode) instructions.get(i);
    
              DataflowValue val = null;
              int depth = frame.getStackSize();
              // INVOKESTATIC has no receiver on the stack
              int argCnt = Type.getArgumentTypes(methodCall.desc).length + (methodCall.getOpcode()
                  == INVOKESTATIC ? 0 : 1);
              // For an instance call with descriptor (ILjava/lang/String;)V, argCnt is 2 + 1 = 3;
              // at depth 5 the loop reads slots 4, 3 and 2, from the last argument down to the
              // receiver.
              assert depth >= argCnt :STACK_TOO_SHALLOW;
              int curPos = depth-1;
              while (argCnt > 0) {
                try {
                  val = (DataflowValue) frame.getStack(curPos);
                } catch (Throwable t) {
                  LoggingConfig.getErrorLogger().log(Level.INFO, STACK_READ_FAILED + t.getMessage(),t);
                }
    
                if (val == null) {
                  argCnt--;
                  curPos--;
                  continue;
                }
                // insns holds the instructions that may have produced this value; a load from the
                // same slot means the variable feeds the call, so the call site is recorded rather
                // than the load.
                Set s = val.insns;
    
                if (s != null) {
                  for (Iterator it = s.iterator(); it.hasNext();) {
                    Object o = it.next();
                    assert o instanceof AbstractInsnNode :INSTRUCTION_EXPECTED;
                    AbstractInsnNode insn2 = (AbstractInsnNode) o;
    
                    if (insn2 != null && insn2 instanceof VarInsnNode && ((VarInsnNode) insn2).var == var.getIndex()) {
                      var.addMember(ctx.
                          getSourceAt(methodCall, i));
                    }
                  }
                }
                argCnt--;
                curPos--;
              }
            }
          }
        }
      }
    
      private static final String NO_METHOD_NODE = "method node missing";
      private static final String NO_FRAMES = "frames not computed";
      private static final String NO_FRAME = "no frame at instruction";
      private static final String STACK_TOO_SHALLOW = "stack holds fewer values than the call takes";
      private static final String STACK_READ_FAILED = "Unable to read stack value: ";
      private static final String INSTRUCTION_EXPECTED = "instruction expected";
}
