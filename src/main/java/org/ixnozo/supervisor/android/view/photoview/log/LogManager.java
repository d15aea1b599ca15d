/*
 * Holds one process-wide Logger, starting as a LoggerDefault, that any caller can read or replace.
 */
package org.ixnozo.supervisor.android.view.photoview.log;

public final class LogManager {

	private static Logger logger = new LoggerDefault();

	public static void setLogger(Logger log) {
		logger = log;
	}

	public static Logger getLogger() {
		return logger;
	}

}
