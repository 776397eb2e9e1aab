package com.lanvotro.standalone.security;

import java.security.Permission;
import java.security.PrivilegedAction;

/**
 * Defines a <code>PrivilegedAction</code> that checks a given
 * permission against the policy.
 */
class CheckPermissionAction implements PrivilegedAction {
  private final Permission permission;
  private final AgPolicy policy;

  /**
   * Constructs an instance.
   * 
   * @param permission   the request for permission in question
   */
  CheckPermissionAction(AgPolicy policy, Permission permission) {
    // The policy is the one whose reportDenial decides the outcome.
    this.policy = policy;
    this.permission = permission;
  }

  /**
   * Implementation of PrivilegedAction.run() method that simply calls the
   * policy's reportDenial() method.
   * 
   * @return  result of invoking the reportDenial() method
   */
  public Object run() {
    // Boxes the boolean because run must return an Object; callers unbox it.
    return Boolean.valueOf(policy.reportDenial(permission));
  }
}
