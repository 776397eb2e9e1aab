package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Coverage extension indicating that a callee method has a relevant value for a coverage chain.
 */
public class MethodCallNode extends CoverageNode {

  private MethodContext methodInfo;
  private int kind = KIND_METHOD_CALL;

  public MethodCallNode(MethodContext method) {
    methodInfo = method;
  }

  public MethodCallNode(MethodInsnNode methodRef, ClassInfoRegistry classInfos) {
    ClassInfo classInfo = classInfos.getClassInfo(ClassInfo.toDottedName(methodRef.owner.replace('/', '.')));
    assert classInfo != null :MSG_14;

    MethodContext method = classInfo.getMethod(MethodContext.makeKey(classInfo.getName(), methodRef.name,
                                                                     methodRef.desc));
    assert method != null :MSG_15;
    methodInfo = method;
  }

  public MethodContext getMethodInfo() {
    return methodInfo;
  }

  public int getKind() {
    return kind;
  }

  public String getDescription() {
    assert methodInfo != null :MSG_16;
    return MSG_17 + methodInfo.getOwner() + MSG_18 + methodInfo.getName() + MSG_19 + methodInfo.getDesc();
  }

  private static final String MSG_18 = ".";
  private static final String MSG_19 = "";
  private static final String MSG_14 = "class of called method not registered";
  private static final String MSG_15 = "called method not found";
  private static final String MSG_16 = "method call node has no method";
  private static final String MSG_17 = "method ";
}
