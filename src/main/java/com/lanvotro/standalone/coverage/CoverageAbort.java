/*
 * Subclass of ThreadDeath, an Error, so catch (Exception) blocks do not catch it.
 */
package com.lanvotro.standalone.coverage;

public class CoverageAbort extends ThreadDeath {
}
