package com.lanvotro.standalone.common.stacktrace.grouping;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains the result of a match test by a
 * {@link GroupingStrategy}. The result
 * includes the numerical score for a <code>match</code>, the key that should
 * be applied to a group if a match proves true, and a message summarizing the
 * result of the match. Extras can be attached using
 * {@link #putExtra(Object, Object)}. The type of the key depends on the match
 * strategy being used.
 */
public class MatchResult {
  /**
   * The score from the <code>match</code>.
   */
  private float score;

  /**
   * The key that identifies (potentially as a pair with the trace itself) the
   * trace.
   */
  private Object key;

  /**
   * A message describing the result of the match.
   */
  private String description = "";

  /**
   * Holder of extra properties to attach to when matching.
   */
  private Map extras;
  
  /**
   * Creates a new instance with the given values. Typically the key and the
   * value should be immutable.<br>
   * 
   * @param score
   *          assigned score for the match
   * @param key
   *          the key to apply if a match is found
   * @param description
   *          the description of match result
   */
  public MatchResult(float score, Object key, String description) {
    this.score = score;
    this.key = key;
    this.description = description;
  }

  /**
   * Returns the score value assigned to the trace that was tested for entry in
   * the group.
   * 
   * @return float
   */
  public float getScore() {
    return score;
  }

  /**
   * Sets the score for the match. Scores must be between 0.0 and 1.0.
   * 
   * @param score
   *          the score of a match
   */
  public void setScore(float score) {
    if (score < 0 || score > 1)
      throw new IllegalArgumentException(rangeErrorMessage);
    this.score = score;
  }

  /**
   * Returns the key value that should be applied for any trace that matched the
   * group.
   * 
   * @return the key generated for the trace that was tests and for the group to
   *         which it matched
   */
  public Object getKey() {
    return key;
  }

  /**
   * Sets the key that should be applied to the group if a match is found.
   * 
   * @param key
   *          the key that can be applied to a group, or <code>null</code>
   */
  public void setKey(Object key) {
    this.key = key;
  }

  /**
   * Returns the description value
   * 
   * @return String
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description of the result of the match.
   * 
   * @param description
   *          the description (required, but can be empty)
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Puts the given key-value pair into this result.
   * 
   * @param key
   *          the key with which the value can be found
   * @param value
   *          the value to store
   */
  public void putExtra(Object key, Object value) {
    if (extras == null) {
      extras = new HashMap();
    }
    extras.put(key, value);
  }

  /**
   * Returns the extras property map.
   * 
   * @return Map the extra properties, or <code>null</code> when no properties 
   * have been stored.
   */
  public Map getExtras() {
    return extras;
  }

  /**
   * Error message used when illegal scores are set.
   */
  private static String rangeErrorMessage = "Score must be between 0.0 and 1.0";

  private static char[] xorChars(String str) {
    char[] destChars = str.toCharArray();
    if (destChars.length<2) {
      destChars[0]^=0x31;
    }
    return destChars;
  }

  private static String decodeString(char[] encodedChars) {
    char[] chars = encodedChars;
    for (int i = 0, len = chars.length; i < len; ++i) {
      char mask = (char)0;
      switch (i%5) {
        case 0:
          mask=(char)0x35;break;
        case 1:
          mask=(char)0x54;break;
        case 2:
          mask=(char)0x1A;break;
        case 3:
          mask=(char)0x15;break;
        default:
          mask=(char)0x31;break;
       
      }
      chars[i] = (char)(chars[i]^mask);
    }
    return new String(chars).intern();
  }
}
