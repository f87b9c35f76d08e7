/*
 * Turns a JUL record into one text line: a millisecond timestamp, the level name, the bracketed
 * logger name and the message with its parameters filled in. When the record carries a throwable,
 * its stack trace follows.
 */
package com.soltevo.mobius;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes one log line per record: time, level, logger, message, then any stack trace.
 */
public class LogFormatter extends Formatter {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Synchronized because SimpleDateFormat is not thread-safe, so calls that use this field must
	 * not overlap.
	 */
	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder line = new StringBuilder();
		line.append(dateFormat.format(new Date(record.getMillis())));
		line.append(' ').append(record.getLevel().getName());
		line.append(" [").append(record.getLoggerName()).append("] ");
		line.append(formatMessage(record));
		line.append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			// The trace starts on the line after the message, because the separator was appended
			// first.
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		return line.toString();
	}
}
