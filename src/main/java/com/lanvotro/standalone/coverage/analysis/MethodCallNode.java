/*
 * Coverage node for a called method, which analyzeNode hands to ReturnMarker.trackReturns unless
 * the method is abstract. It is built either from a resolved MethodContext or from a call
 * instruction whose owner, name and descriptor are looked up in the class registry.
 */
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
    // The owner is turned from internal slash form into a dotted name, and the method key is built
    // from the registered class's own name.
    ClassInfo classInfo = classInfos.getClassInfo(ClassInfo.toDottedName(methodRef.owner.replace('/', '.')));
    assert classInfo != null :METHOD_CLASS_NOT_REGISTERED;

    MethodContext method = classInfo.getMethod(MethodContext.makeKey(classInfo.getName(), methodRef.name,
                                                                     methodRef.desc));
    assert method != null :METHOD_NOT_FOUND;
    methodInfo = method;
  }

  public MethodContext getMethodInfo() {
    return methodInfo;
  }

  public int getKind() {
    return kind;
  }

  /**
   * DESC_SEPARATOR is empty, so name and descriptor join as in a JVM signature, as in method
   * <owner>.run()V.
   */
  public String getDescription() {
    assert methodInfo != null :NO_METHOD;
    return METHOD_PREFIX + methodInfo.getOwner() + NAME_SEPARATOR + methodInfo.getName() + DESC_SEPARATOR + methodInfo.getDesc();
  }

  private static final String NAME_SEPARATOR = ".";
  private static final String DESC_SEPARATOR = "";
  private static final String METHOD_CLASS_NOT_REGISTERED = "class of called method not registered";
  private static final String METHOD_NOT_FOUND = "called method not found";
  private static final String NO_METHOD = "method call node has no method";
  private static final String METHOD_PREFIX = "method ";
}
