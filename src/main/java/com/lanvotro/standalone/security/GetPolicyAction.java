/*
 * Privileged action whose run returns the current system-wide Policy from Policy.getPolicy.
 */
package com.lanvotro.standalone.security;

import java.security.Policy;
import java.security.PrivilegedAction;

class GetPolicyAction implements PrivilegedAction {
  private final AgPolicy policy;

  GetPolicyAction(AgPolicy policy) {
    this.policy = policy;
  }
  
  public Object run() {
    return Policy.getPolicy();
  }
}
