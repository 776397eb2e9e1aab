/*
 * Path pattern that matches only a target string equal to the stored name; a null target never
 * matches.
 */
package com.lanvotro.standalone.security;

class ExactNameMatch extends PathPattern {
  private final String name;

  /**
   * Constructs an instance.
   *
   * @param name  target string
   */
  public ExactNameMatch(String name) {
    this.name = name;
  }

  public boolean matches(String target) {
    return (target != null) && target.equals(name);
  }

  public String toString() {
    return name;
  }
}
