/*
 * Package-private class that declares no members.
 */
package com.lanvotro.standalone.security;

class PolicyHelper {
}
