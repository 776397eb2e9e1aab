package com.lanvotro.standalone.coverage;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.CodeWriter;
import org.objectweb.asm.Label;
import com.lanvotro.standalone.common.asm.ForwardingCodeAdapter;

/**
 * Code adapter that reports variable instructions, line numbers and
 * local variables to its class visitor.
 */
class CoverageMethodAdapter extends ForwardingCodeAdapter {
  /** Backpointer to the class visitor. */
  private final CoverageClassVisitor methodProbes;
  private final String className;
  private final String methodDesc;

  /**
   * Constructs an instance.
   */
  CoverageMethodAdapter(CoverageClassVisitor methodProbes,
      CodeVisitor p_cv, String className, String methodDesc) {
    super(p_cv);
    this.methodProbes = methodProbes;
    this.className = className;
    this.methodDesc = methodDesc;
  }
  
  /**
   * @see com.lanvotro.redist.org.objectweb.asm.CodeVisitor#visitVarInsn(int, int)
   */
  public void visitVarInsn(int opcode, int var) {
    super.visitVarInsn(opcode, var);
    CoverageClassVisitor.setAssertionFlag(methodProbes, true);
  }

  /**
   * @see com.lanvotro.redist.org.objectweb.asm.CodeVisitor#visitLineNumber(int, com.lanvotro.redist.org.objectweb.asm.Label)
   */
  public void visitLineNumber(int p_line, Label p_start) {
    super.visitLineNumber(p_line, p_start);
    CoverageClassVisitor.setStaticInitFlag(methodProbes, true);
  }

  /**
   * @see com.lanvotro.redist.org.objectweb.asm.CodeVisitor#visitLocalVariable(String, String, Label, Label, int)
   */
  public void visitLocalVariable(String p_name, String p_desc, 
      Label p_start, Label p_end, int p_index) {
    super.visitLocalVariable(p_name, p_desc, p_start, p_end, p_index);
    CoverageClassVisitor.setAssertionEnabledFlag(methodProbes, true);
  }

  /**
   * @see com.lanvotro.redist.org.objectweb.asm.CodeVisitor#visitMaxs(int, int)
   */
  public void visitMaxs(int p_maxStack, int p_maxLocals) {
    super.visitMaxs(p_maxStack, p_maxLocals);

    // Only a CodeWriter can be post-processed.
    if (getCodeVisitor() instanceof CodeWriter) {
      com.lanvotro.standalone.common.asm.AsmUtil.postProcess((CodeWriter) getCodeVisitor(),
          CoverageClassVisitor.nameOf(methodProbes), className,
          methodDesc, false, false);
    }
  }
}
