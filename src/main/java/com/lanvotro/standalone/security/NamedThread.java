package com.lanvotro.standalone.security;

public class NamedThread extends Thread {

	public NamedThread(Runnable target) {
		super(target);
	}

	protected NamedThread(){
		super();
	}
	protected NamedThread(ThreadGroup tg, String name) {
		super(tg,name);
	}
	
	protected String tag = null;

	public static String getTag(Thread t) {
		if (t instanceof NamedThread) {
			return ((NamedThread) t).tag;
		} else {
			return null;
		}
	}

	public static String setTag(Thread t, String tag) {
		if (t instanceof NamedThread) {
			NamedThread nt = (NamedThread) t;
			String previousTag = nt.tag;
			nt.tag = tag;
			return previousTag;
		} else {
			return null;
		}
	}
	
	/**
	 * tag the current thread.
	 */
	public static String setCurrentTag(String tag) {
		return setTag(Thread.currentThread(), tag);
	}

	/**
	 * returns the tag of the current thread and clears it.
	 */
	public static String getCurrentTag() {
		return clearTag(Thread.currentThread());
	}

	public static String clearTag(Thread t) {
		String tag = getTag(t);
		if (t instanceof NamedThread) {
			((NamedThread) t).tag = null;
		}
		return tag;
	}
	/**
	 * true if t is tagged or is not a NamedThread.
	 */
	public static boolean hasTag(Thread t) {
		if (t instanceof NamedThread) {
			return (((NamedThread) t).tag != null);
		} else {
			return true;
		}
	}

}
