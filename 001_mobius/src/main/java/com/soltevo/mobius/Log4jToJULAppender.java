/*
 * Forwards each log4j event to the java.util.logging logger of the same name, mapping its level
 * and keeping the event's rendered message, timestamp and any throwable. Events below the JUL
 * logger's effective level are dropped before a record is built. The appender needs no layout and
 * holds nothing that close would have to release.
 */
package com.soltevo.mobius;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Hands the log4j events of the storage library to java.util.logging, so that they land in the
 * application's log.
 */
public class Log4jToJULAppender extends AppenderSkeleton {

	@Override
	protected void append(LoggingEvent event) {
		Logger logger = Logger.getLogger(event.getLoggerName());
		Level level = toJulLevel(event.getLevel());
		// Checking first avoids building a LogRecord that the logger would throw away anyway.
		if (!logger.isLoggable(level)) {
			return;
		}
		LogRecord record = new LogRecord(level, event.getRenderedMessage());
		record.setLoggerName(event.getLoggerName());
		// Keeps the time the event happened, not the time it was forwarded.
		record.setMillis(event.getTimeStamp());
		ThrowableInformation thrown = event.getThrowableInformation();
		if (thrown != null) {
			record.setThrown(thrown.getThrowable());
		}
		logger.log(record);
	}

	/**
	 * Maps by thresholds from the highest down. For example, WARN_INT gives WARNING, and any level
	 * below DEBUG_INT, such as TRACE, falls through to FINEST.
	 */
	private static Level toJulLevel(org.apache.log4j.Level level) {
		int value = level.toInt();
		if (value >= org.apache.log4j.Level.ERROR_INT) {
			return Level.SEVERE;
		} else if (value >= org.apache.log4j.Level.WARN_INT) {
			return Level.WARNING;
		} else if (value >= org.apache.log4j.Level.INFO_INT) {
			return Level.INFO;
		} else if (value >= org.apache.log4j.Level.DEBUG_INT) {
			return Level.FINE;
		}
		return Level.FINEST;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
