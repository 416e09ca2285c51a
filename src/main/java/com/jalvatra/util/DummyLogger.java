/*
 * Implements every Logger method as a no-op, so calls that reach it do nothing. This covers the v,
 * d, i, w and e levels, each with message, throwable and combined overloads.
 */
package com.jalvatra.util;

/**
 * Logger that drops every entry; Log uses it until a real logger is set.
 */
public class DummyLogger implements Logger {

	/**
	 * All fifteen overrides ignore their arguments, including null ones.
	 */
	@Override
	public void v(String s) {
	}

	@Override
	public void v(Throwable t) {
	}

	@Override
	public void v(String s, Throwable t) {
	}

	@Override
	public void d(String s) {
	}

	@Override
	public void d(Throwable t) {
	}

	@Override
	public void d(String s, Throwable t) {
	}

	@Override
	public void i(String s) {
	}

	@Override
	public void i(Throwable t) {
	}

	@Override
	public void i(String s, Throwable t) {
	}

	@Override
	public void w(String s) {
	}

	@Override
	public void w(Throwable t) {
	}

	@Override
	public void w(String s, Throwable t) {
	}

	@Override
	public void e(String s) {
	}

	@Override
	public void e(Throwable t) {
	}

	@Override
	public void e(String s, Throwable t) {
	}
}
