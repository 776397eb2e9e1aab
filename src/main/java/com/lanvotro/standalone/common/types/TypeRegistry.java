package com.lanvotro.standalone.common.types;

import java.util.Collections;
import java.util.Set;

/** Registry of type names with special handling. */
public class TypeRegistry {
	/** Dotted names of classes whose constructors are not instrumented. */
	public static final Set EXCLUDED_CLASS_NAMES = Collections.EMPTY_SET;
}
