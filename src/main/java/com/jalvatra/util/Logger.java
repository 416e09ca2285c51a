/*
 * Defines the logging contract: verbose, debug, info, warn and error levels, each taking a
 * message, a throwable, or both.
 */
package com.jalvatra.util;

public interface Logger {

	public void v(String s);

	public void v(Throwable t);

	public void v(String s, Throwable t);
	
	public void d(String s);

	public void d(Throwable t);

	public void d(String s, Throwable t);
	
	public void i(String s);

	public void i(Throwable t);

	public void i(String s, Throwable t);
	
	public void w(String s);

	public void w(Throwable t);

	public void w(String s, Throwable t);
	
	public void e(String s);

	public void e(Throwable t);

	public void e(String s, Throwable t);
}
