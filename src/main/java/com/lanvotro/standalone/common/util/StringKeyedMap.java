package com.lanvotro.standalone.common.util;

import java.util.HashMap;

/**
 * A map whose keys are strings.
 */
public class StringKeyedMap extends HashMap {
}
