/*
 * Package-private class with no members beyond the default constructor.
 */
package com.lanvotro.standalone.coverage;

class CoverageHelper {
}
