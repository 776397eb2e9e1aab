package com.lanvotro.standalone.security;

class WildcardNameMatch extends PathPattern {
  private final String pattern;

  /**
   * Constructs an instance.
   *
   * @param pattern possibly wildcard-bearing target pattern
   */
  public WildcardNameMatch(String pattern) {
    this.pattern = pattern;
  }

  /**
   * A null target never matches; the wildcard syntax is whatever PathPattern.matchesPattern
   * accepts.
   */
  public boolean matches(String target) {
    return (target != null) && PathPattern.matchesPattern(pattern, target);
  }

  public String toString() {
    return pattern;
  }
}
