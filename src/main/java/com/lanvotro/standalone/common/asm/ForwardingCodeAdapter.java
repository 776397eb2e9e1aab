package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.CodeVisitor;

/**
 * A CodeAdapter that exposes the code visitor it forwards to.
 */
public class ForwardingCodeAdapter extends CodeAdapter {

	public ForwardingCodeAdapter(CodeVisitor cv) {
		super(cv);
	}

	/**
	 * Both getters return the same inherited field, the visitor given to the constructor.
	 */
	public CodeVisitor getDelegate() {
		return cv;
	}

	public CodeVisitor getCodeVisitor() {
		return cv;
	}
}
