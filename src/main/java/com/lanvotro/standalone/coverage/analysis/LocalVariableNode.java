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

  public String getDescription() {
    assert methodInfo != null :MSG_27;
    assert index != -1 :MSG_28;
    return MSG_29 + methodInfo.getOwner() + FM + methodInfo.getName() + FM + methodInfo.getDesc() + FM + index;
  }

  private static final String FM = ".";
  private static final String MSG_27 = "local variable node has no method";
  private static final String MSG_28 = "local variable node has no index";
  private static final String MSG_29 = "local ";
}
