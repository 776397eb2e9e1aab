package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.tree.FieldInsnNode;

public class FieldAccessNode extends CoverageNode {

  private FieldAnalysis fieldInfo;
  private int kind = CoverageNode.KIND_FIELD_ACCESS;

  public FieldAccessNode(FieldAnalysis field) {
    fieldInfo = field;
  }

  public FieldAccessNode(FieldInsnNode node, ClassInfoRegistry classInfos) {
    ClassInfo classInfo = classInfos.getClassInfo(ClassInfo.toDottedName(node.owner.replace('/', '.')));
    assert classInfo != null :MSG_23;
    FieldAnalysis field = classInfo.getField(FieldAnalysis.makeKey(classInfo.getName(), node.name, node.desc));

    assert field != null :MSG_24;
    fieldInfo = field;
  }

  public FieldAnalysis getFieldInfo() {
    return fieldInfo;
  }

  public int getKind() {
    return kind;
  }

  public String getDescription() {
    assert fieldInfo != null :MSG_25;
    return MSG_26 + fieldInfo.getOwner() + FM + fieldInfo.getName() + FM + fieldInfo.getDesc();
  }

  private static final String FM = ".";
  private static final String MSG_23 = "class of accessed field not registered";
  private static final String MSG_24 = "accessed field not found";
  private static final String MSG_25 = "field access node has no field";
  private static final String MSG_26 = "field ";

}
