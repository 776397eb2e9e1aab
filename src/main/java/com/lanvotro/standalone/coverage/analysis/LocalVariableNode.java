/*
 * Names a local variable by its method and slot index, which CoverageAnalyzer matches against
 * VarInsnNode slots.
 */
package com.lanvotro.standalone.coverage.analysis;

/**
 * Implementation of CoverageNode intended to represent a local variable and its uses.
 */
public class LocalVariableNode extends CoverageNode {

  private MethodContext methodInfo;
  private int index;
  private int kind = CoverageNode.KIND_LOCAL_VARIABLE;

  public LocalVariableNode(MethodContext method, int i) {
    methodInfo = method;
    index = i;
  }

  public MethodContext getMethodInfo() {
    return methodInfo;
  }

  public int getIndex() {
    return index;
  }

  public int getKind() {
    return kind;
  }

  /**
   * Slot 2 of run()V gives local <owner>.run.()V.2, so two nodes for the same slot and method
   * share one seen key; an index of -1 counts as unset.
   */
  public String getDescription() {
    assert methodInfo != null :NO_METHOD;
    assert index != -1 :NO_INDEX;
    return LOCAL_PREFIX + methodInfo.getOwner() + FM + methodInfo.getName() + FM + methodInfo.getDesc() + FM + index;
  }

  private static final String FM = ".";
  private static final String NO_METHOD = "local variable node has no method";
  private static final String NO_INDEX = "local variable node has no index";
  private static final String LOCAL_PREFIX = "local ";
}
