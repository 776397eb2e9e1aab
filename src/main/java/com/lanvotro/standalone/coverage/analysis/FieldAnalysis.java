/*
 * Holds one field's owner, access flags, name, descriptor, constant value, ASM tree nodes and
 * ClassInfo, all fixed at construction. On first request it builds a FieldAccessNode report
 * through CoverageAnalyzer.analyzeNode and caches it for later calls.
 */
package com.lanvotro.standalone.coverage.analysis;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

import java.util.Set;

public class FieldAnalysis {
  private final String owner;
  private final int access;
  private final String name;
  private final String desc;
  private final Object constantValue;
  private final FieldNode fieldNode;
  private final ClassNode classNode;
  private final ClassInfo classInfo;

  public FieldAnalysis(String owner, int access, String name, String desc, Object constantValue,
      FieldNode fieldNode, ClassNode classNode, ClassInfo classInfo) {
    
    this.owner = owner;
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.constantValue = constantValue;
    
    this.classNode = classNode;
    this.classInfo = classInfo;
    this.fieldNode = fieldNode;
  }
  
  public static String makeKey(String owner, String name, String desc) {
    // The owner and name are joined with no separator, and a colon comes before the descriptor;
    // for example owner "a/B", name "x" and desc "I" give "a/Bx:I".
    return owner + name + ":" + desc;
  }

  public static String keyOf(FieldAnalysis field) {
    return makeKey(field.getOwner(), field.getName(), field.getDesc());
  }
  
  public String getOwner() {
    return owner;
  }


  public int getAccess() {
    return access;
  }


  public String getName() {
    return name;
  }


  public String getDesc() {
    return desc;
  }


  public Object getConstantValue() {
    return constantValue;
  }


  public FieldNode getFieldNode() {
    return fieldNode;
  }
  
  public ClassNode getClassNode() {
    return classNode;
  }

  private FieldAccessNode report = null;
  
  /**
   * The coveredLines argument is used only on the first call; later calls return the cached report
   * even if a different set is passed.
   */
  public FieldAccessNode getReport(Set coveredLines) {
    if (report != null) {
      return report;
    }
    buildReport(coveredLines);
    return report;
  }
  
  private void buildReport(Set coveredLines) {
    this.report = new FieldAccessNode(this);
    CoverageAnalyzer.analyzeNode(report, coveredLines);
  }

  public ClassInfo getClassInfo() {
    return classInfo;
  }
}
