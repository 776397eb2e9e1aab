/*
 * Base type for coverage-chain nodes: subclasses supply getKind and getDescription, and this class
 * keeps a visited flag and lazily created callers and members lists. analyzeNode fills members and
 * sets visited, and addCaller skips callers already visited.
 */
package com.lanvotro.standalone.coverage.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal representation of coverage data. The key method is {@link #getMembers()}: this
 * returns the members which constitute a link in the coverage chain.
 *
 */
public class CoverageNode {

  public static final int KIND_UNKNOWN = 0;
  public static final int KIND_LOCAL_VARIABLE = 1;
  public static final int KIND_FIELD_ACCESS = 2;
  public static final int KIND_METHOD_CALL = 3;

  private boolean visited = false;

  private List callers; // List<CoverageNode>
  private List members; // List<StackSource>

  /**
   * Reaching this base version fails when assertions are on; with them off it yields KIND_UNKNOWN,
   * and getDescription yields null.
   */
  public int getKind() {
    assert false : MUST_OVERRIDE;
    return KIND_UNKNOWN;
  }

  public String getDescription() {
    assert false : MUST_OVERRIDE;
    return null;
  }

  public boolean isVisited() {
    return visited;
  }

  public void setVisited(boolean visited) {
    this.visited = visited;
  }

  /**
   * Returns null until the first addCaller, and getMembers stays null until the first addMember.
   */
  public List getCallers() {
    return callers;
  }

  public void addCaller(CoverageNode caller) {
    if (callers == null) {
      callers = new ArrayList();
    }
    if (caller.isVisited()) {
      return;
    }
    callers.add(caller);
  }

  public void addCallers(List allCallers) {
    for (int i = 0; i < allCallers.size(); i++) {
      CoverageNode aNode = (CoverageNode) allCallers.get(i);
      addCaller(aNode);
    }
  }

  public List getMembers() {
    return members;
  }

  public void addMember(StackSource member) {
    if (members == null) {
      members = new ArrayList();
    }
    members.add(member);
  }

  public void addMembers(List allMembers) {
    if (allMembers == null) return;
    
    for (int i = 0; i < allMembers.size(); i++) {
      addMember((StackSource)allMembers.get(i));
    }
  }

  private static final String MUST_OVERRIDE = "subclass must override";
}
