package com.lanvotro.standalone.coverage;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Type;
import com.lanvotro.standalone.common.asm.ForwardingClassVisitor;
import com.lanvotro.standalone.common.util.SystemInfo;
import com.lanvotro.standalone.coverage.analysis.ClassInfo;
import com.lanvotro.standalone.coverage.analysis.MethodContext;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * ClassVisitor for coverage instrumentation. 
 */
public class CoverageClassVisitor2 extends ForwardingClassVisitor {
	
  /** Data about registered probe points. */
  private final ClassCoverage coverage;
  
  /** 
   * Optional coverage analysis info for the class.
   */
  private final ClassInfo analysis;

  /** Index of the next method to instrument. */
  private int methodIndex;

  /**
   * Constructs an instance.
   */
  public CoverageClassVisitor2(ClassCoverage coverage, ClassInfo analysis) {
    this.coverage = coverage;
    this.analysis = analysis;
  }

  /**
   * Overrides the superclass to propagate line numbers into probes that 
   * don't have them, then resets the method index.
   */
  public void visitEnd() {
    // Runs after every method has been visited, so all of the class's probes exist before their
    // lines are filled in.
    super.visitEnd();
    propagateLineNumbers();
    // Reset so that a reused visitor numbers the next class's methods from zero.
    methodIndex = 0;
  }

  /**
   * Overrides the superclass to instrument the method.
   */    
  public CodeVisitor visitMethod(int access, String name, String desc,
      String[] exceptions, Attribute attrs) {
    CodeVisitor result =
      super.visitMethod(access, name, desc, exceptions, attrs);
    
    if (shouldInstrument(access, name)) {
      // Slots taken by this and the arguments, or -1 when SystemInfo.hasNoLocalsBase is set.
      int paramSlots = 
        SystemInfo.hasNoLocalsBase ? -1 : computeLocalsBase(access, desc);
      MethodContext mc = null; 
      
      // Analysis is optional; mc stays null without it, or when no method matches the key.
      if (analysis != null) {
        String methodKey = 
          MethodContext.makeKey(getDottedName(), name, desc);
        mc = analysis.getMethod(methodKey);
        if (mc != null) analysis.addDistinctMethod(mc);
      }
      
      result =
        new ProbeInserter(coverage, methodIndex, paramSlots, result, mc);

      // Counted only for instrumented methods, so the indices run 0, 1, 2... over those alone.
      methodIndex++;
    }

    return result;
  }
    
  /**
   * Computes the number of locals slots taken up by the arguments to a given method.
   * 
   * @param access   the access code of the method in question
   * @param desc     the JVM IL description of the method in question
   * 
   * @return         the number of locals slots taken up by the arguments
   */
  private int computeLocalsBase(int access, String desc) {
    // Instance methods keep this in slot 0. Example: instance (JD)V gives 1 + 2 + 2 = 5, and
    // static (I[Ljava/lang/String;)V gives 0 + 1 + 1 = 2.
    int result = Modifier.isStatic(access) ? 0 : 1;
    Type [] args = Type.getArgumentTypes(desc);
    
    for (int i = 0; i < args.length; i++) {
      result += args[i].getSize();
    }
    
    return result;
  }
    
  /**
   * Gives every probe with line <code>0</code> the line of the nearest
   * preceding probe that has a non-zero one.
   */
  private void propagateLineNumbers() {
    int lastLine = 0;
    
    List probes = coverage.getRawPoints();
    CoverageData [] probeArray = 
      (CoverageData [])probes.toArray(new CoverageData[probes.size()]);

    for (int ii = 0; ii < probeArray.length; ii++) {
      CoverageData probe = probeArray[ii];
      int line = probe.getLine();
      
      if (line != 0) {
        lastLine = line;
      } else {
        probe.setLine(lastLine);
      }
    }
  }
}
