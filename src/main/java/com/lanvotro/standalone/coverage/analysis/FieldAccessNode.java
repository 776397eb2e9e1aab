/*
 * Coverage node for one field, given directly or found through a field instruction's owner, name
 * and descriptor in the class registry.
 */
package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.tree.FieldInsnNode;

public class FieldAccessNode extends CoverageNode {

  private FieldAnalysis fieldInfo;
  private int kind = CoverageNode.KIND_FIELD_ACCESS;

  public FieldAccessNode(FieldAnalysis field) {
    fieldInfo = field;
  }

  public FieldAccessNode(FieldInsnNode node, ClassInfoRegistry classInfos) {
    // The owner comes in internal slash form and is turned into a dotted name for the lookup; the
    // field key then uses the registered class's name.
    ClassInfo classInfo = classInfos.getClassInfo(ClassInfo.toDottedName(node.owner.replace('/', '.')));
    assert classInfo != null :FIELD_CLASS_NOT_REGISTERED;
    FieldAnalysis field = classInfo.getField(FieldAnalysis.makeKey(classInfo.getName(), node.name, node.desc));

    assert field != null :FIELD_NOT_FOUND;
    fieldInfo = field;
  }

  public FieldAnalysis getFieldInfo() {
    return fieldInfo;
  }

  public int getKind() {
    return kind;
  }

  /**
   * An int field named count gives field <owner>.count.I, the string analyzeNode keeps in seen.
   */
  public String getDescription() {
    assert fieldInfo != null :NO_FIELD;
    return FIELD_PREFIX + fieldInfo.getOwner() + FM + fieldInfo.getName() + FM + fieldInfo.getDesc();
  }

  private static final String FM = ".";
  private static final String FIELD_CLASS_NOT_REGISTERED = "class of accessed field not registered";
  private static final String FIELD_NOT_FOUND = "accessed field not found";
  private static final String NO_FIELD = "field access node has no field";
  private static final String FIELD_PREFIX = "field ";

}
