/*
 * Routes static logging calls to one process-wide Logger, which starts as a DummyLogger and is
 * swapped by setLogger; each level method forwards unchanged. formatStackTrace builds a report
 * string from a source label, the PJSIP user agent, a stack trace and a comment.
 */
package com.jalvatra.util;

import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.util.StringUtils;

@Deprecated
public final class Log {

	/**
	 * Shared by all callers; it is never null because setLogger replaces null with a DummyLogger.
	 */
	private static Logger sLogger = new DummyLogger();

	public final static void setLogger(Logger logger) {
		sLogger = (logger == null) ? new DummyLogger() : logger;
	}

	public final static void v(String s) {
		sLogger.v(s);
	}

	public final static void v(Throwable t) {
		sLogger.v(t);
	}

	public final static void v(String s, Throwable t) {
		sLogger.v(s, t);
	}

	public final static void d(String s) {
		sLogger.d(s);
	}

	public final static void d(Throwable t) {
		sLogger.d(t);
	}

	public final static void d(String s, Throwable t) {
		sLogger.d(s, t);
	}

	public final static void i(String s) {
		sLogger.i(s);
	}

	public final static void i(Throwable t) {
		sLogger.i(t);
	}

	public final static void i(String s, Throwable t) {
		sLogger.i(s, t);
	}

	public final static void w(String s) {
		sLogger.w(s);
	}

	public final static void w(Throwable t) {
		sLogger.w(t);
	}

	public final static void w(String s, Throwable t) {
		sLogger.w(s, t);
	}

	public final static void e(String s) {
		sLogger.e(s);
	}

	public final static void e(Throwable t) {
		sLogger.e(t);
	}

	public final static void e(String s, Throwable t) {
		sLogger.e(s, t);
	}
	
	public static String formatStackTrace(final String from, final Throwable stack, final String comment) {
		// Null from becomes "empty" and a null comment "null"; the parts are joined with no
		// separator, as "[Call][agent]" followed by the trace and then the comment.
		String cmt = (comment == null) ? "null" : comment;
		return "[" + (from == null ? "empty" : from) + "]" 
				+ "[" + PJSIPManager.getUserAgent() + "]" +
				StringUtils.getStackTrace(stack) +
				cmt;
	}
}
