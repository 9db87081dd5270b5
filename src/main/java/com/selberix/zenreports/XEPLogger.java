/*
 * Passes XEP formatter callbacks to the server's java.util.logging logger, filtering each by the
 * numeric level given at construction. A message is logged only when that level is at least the
 * message's threshold: 1 for errors and exceptions, 2 for warnings, 3 for info and timing.
 * openDocument records the start time that closeDocument uses to report the elapsed seconds.
 */
package com.selberix.zenreports;

import com.renderx.xep.lib.Logger;

import java.util.GregorianCalendar;
import java.util.logging.Level;

/**
 *  Implements the logger for RenderX XEP
 */

public class XEPLogger implements Logger {

	boolean expectText = false;
	long startTime = 0;

	private int logLevel;

	/**
	 * These levels are ordered so the >= tests below work; QueuingRenderServer maps them to
	 * java.util.logging levels.
	 */
	public static final int NO_LOGGING = 0;
	public static final int LOG_ERRORS = 1;
	public static final int LOG_WARNINGS = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;


	public XEPLogger( int logLevel ) {
		this.logLevel = logLevel;
	}

	public void openDocument() {
		if ( logLevel >= XEPLogger.LOG_INFO ) {
			QueuingRenderServer.getLogger().log( Level.INFO, "Formatting started at " + new GregorianCalendar().getTime() );
			// Set under the same INFO test that closeDocument uses, so the elapsed time is
			// computed only when a start time was recorded.
			startTime = System.currentTimeMillis();
		}
	}

	public void closeDocument() {
		if ( logLevel >= XEPLogger.LOG_INFO ) {
			QueuingRenderServer.getLogger().log( Level.INFO, "Formatting terminated at " + new GregorianCalendar().getTime() );

			long elapsedTime = System.currentTimeMillis() - startTime;
			// Divides by 1000.0 to give fractional seconds, for example 1500 ms is logged as 1.5
			// sec.
			QueuingRenderServer.getLogger().log( Level.INFO, "Time elapsed: " + (elapsedTime/1000.0) + " sec");
		}
	}

	public void event(String name, String message) {
		if ( logLevel >= XEPLogger.LOG_INFO ) {
			// Only the system-id event is logged; every other event name is dropped.
			if ("system-id".equals(name)) {
				QueuingRenderServer.getLogger().log( Level.INFO, "System ID: " + message );
			}
		}
	}

	public void warning(String message) {
		if ( logLevel >= XEPLogger.LOG_WARNINGS ) {
			QueuingRenderServer.getLogger().log( Level.WARNING, "WARNING: " + message );
		}
	}

	public void error(String message) {
		if ( logLevel >= XEPLogger.LOG_ERRORS ) {
			QueuingRenderServer.getLogger().log( Level.SEVERE, "ERROR: " + message );
		}
	}

	public void exception(String message, Exception ex) {
		if ( logLevel >= XEPLogger.LOG_ERRORS ) {
			QueuingRenderServer.getLogger().log( Level.SEVERE, "EXCEPTION: " + message );
		}
	}

	public void openState(String state) {
	}

	public void closeState(String state) {
	}

	public void info(String message) {
		if ( logLevel >= XEPLogger.LOG_INFO ) {
			QueuingRenderServer.getLogger().log( Level.INFO, message );
		}
	}

	private void print(String msg) {
		System.out.print(msg);
	}

	private void println(String msg) {
		System.out.println(msg);
	}

}
