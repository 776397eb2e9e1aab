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
  private final CoverageClassVisitor classVisitor;
  /**
   * The method name and descriptor are kept only to pass to AsmUtil.postProcess in visitMaxs.
   */
  private final String methodName;
  private final String methodDesc;

  /**
   * Constructs an instance.
   */
  CoverageMethodAdapter(CoverageClassVisitor classVisitor,
      CodeVisitor p_cv, String methodName, String methodDesc) {
    super(p_cv);
    this.classVisitor = classVisitor;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }
  
  /**
   * @see org.objectweb.asm.CodeVisitor#visitVarInsn(int, int)
   */
  public void visitVarInsn(int opcode, int var) {
    // Forward first, then set the flag; this adapter only ever sets the class visitor's flags to
    // true and never clears them.
    super.visitVarInsn(opcode, var);
    CoverageClassVisitor.setVariablesUsed(classVisitor, true);
  }

  /**
   * @see org.objectweb.asm.CodeVisitor#visitLineNumber(int, org.objectweb.asm.Label)
   */
  public void visitLineNumber(int p_line, Label p_start) {
    super.visitLineNumber(p_line, p_start);
    // Seeing any line number marks the class as having line information.
    CoverageClassVisitor.setLineNumbersFound(classVisitor, true);
  }

  /**
   * @see org.objectweb.asm.CodeVisitor#visitLocalVariable(String, String, Label, Label, int)
   */
  public void visitLocalVariable(String p_name, String p_desc, 
      Label p_start, Label p_end, int p_index) {
    super.visitLocalVariable(p_name, p_desc, p_start, p_end, p_index);
    CoverageClassVisitor.setLocalVariablesFound(classVisitor, true);
  }

  /**
   * @see org.objectweb.asm.CodeVisitor#visitMaxs(int, int)
   */
  public void visitMaxs(int p_maxStack, int p_maxLocals) {
    // Post-processing happens after forwarding, so the CodeWriter has already received the final
    // stack and locals maxima.
    super.visitMaxs(p_maxStack, p_maxLocals);

    // Only a CodeWriter can be post-processed.
    if (getCodeVisitor() instanceof CodeWriter) {
      com.lanvotro.standalone.common.asm.AsmUtil.postProcess((CodeWriter) getCodeVisitor(),
          CoverageClassVisitor.nameOf(classVisitor), methodName,
          methodDesc, false, false);
    }
  }
}
