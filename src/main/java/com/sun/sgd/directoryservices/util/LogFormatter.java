package com.sun.sgd.directoryservices.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * <code>LogFormatter</code> formats <code>LogRecord</code>s into a header
 * line followed by the level and the formatted message.
 *
 * @see Formatter
 * @see SimpleDateFormat
 * @see LogRecord
 */
public class LogFormatter extends Formatter {

    /**
     * Fields are unpadded and S is milliseconds, so 09:05:03.007 prints as 9:5:3.7.
     */
    public static final String TIME_PATTERN = "d/M/y H:m:s.S";

    /**
     * Extracts timestamp, thread's ID, and calling method's name that will be
     * added to every log messages.
     *
     * @param record to format.
     * @return the header line.
     */
    public String header(LogRecord record) {
        // A new SimpleDateFormat is made per call because instances are not thread-safe.
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);
        return timeFormat.format(new Date(record.getMillis()))
                + " [" + record.getThreadID() + "#"
                + getClassName(record.getSourceClassName()) + "."
                + record.getSourceMethodName() + "()]" + "\n";
    }

    /**
     * The stack trace of the record's exception, if it has one, after the message.
     */
    public String footer(LogRecord record) {
        if (record.getThrown() == null) {
            return "\n\n";
        }
        StringWriter trace = new StringWriter();
        record.getThrown().printStackTrace(new PrintWriter(trace));
        return "\n" + trace + "\n";
    }

    @Override
    public String format(LogRecord record) {
        // Only a message with parameters passes through MessageFormat, so quotes and braces of a
        // plain message are printed as they are.
        return header(record) + record.getLevel() + ": "
                + (record.getParameters() == null ? record.getMessage()
                    : MessageFormat.format(record.getMessage(), record.getParameters()))
                + footer(record);
    }

    public String getClassName(String className) {
        // Keeps the text after the last dot: "a.b.C" gives "C". A name with no dot is returned
        // whole.
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
