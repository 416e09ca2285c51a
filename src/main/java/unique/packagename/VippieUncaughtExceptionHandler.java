/*
 * Crash handler that logs the full exception chain, then hands the crash to the handler it
 * wrapped. Logging errors are swallowed, so the wrapped handler always runs when one was given.
 */
package unique.packagename;

import java.lang.Thread.UncaughtExceptionHandler;

import com.jalvatra.util.Log;

public class VippieUncaughtExceptionHandler implements UncaughtExceptionHandler {
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	private UncaughtExceptionHandler mDefaultHandler;
	
	/**
	 * A null defaultHandler is allowed; the crash is then only logged.
	 */
	public VippieUncaughtExceptionHandler(UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A failure while logging must not stop the wrapped handler from running.
		try {
			logStackTrace(ex);
		} catch (Throwable t) {
			// ignore inner exceptions
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
	
	private void logStackTrace(Throwable throwable) {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("UNCAUGHT EXCEPTION!");
		Throwable t = throwable;
		// Walks the cause chain, writing message, toString and every stack frame for each
		// throwable into one log entry.
		while (t != null) {
			buffer.append(LINE_SEPARATOR);
			buffer.append(t.getMessage());
			buffer.append(" ");
			buffer.append(t.toString());
			StackTraceElement[] elements = t.getStackTrace();			
			if (elements != null) {				
				for (StackTraceElement e : elements) {
					buffer.append(LINE_SEPARATOR);
					buffer.append(e.toString());
				}				
			}	
			buffer.append(LINE_SEPARATOR);
			// Moves to the cause; the loop ends when a throwable has none.
			t = t.getCause();			
		}		
		Log.e(buffer.toString());		
	}
}
