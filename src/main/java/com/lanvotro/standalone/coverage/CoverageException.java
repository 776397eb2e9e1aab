/*
 * Unchecked exception with no members beyond the default no-argument constructor.
 */
package com.lanvotro.standalone.coverage;

public class CoverageException extends RuntimeException {
}
