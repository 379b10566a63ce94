/*
 * Turns each java.util.logging record into one text line: an optional timestamp, an optional level
 * name, the message from formatMessage, then the platform line separator.
 */
package com.valbevan.fusionreactor.plugin.internal;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.time.FastDateFormat;

public class LogFormatter extends Formatter {

    static final int BUF_SIZE = 512;

    /**
     * The pattern is read once, from the fusionreactor.logfile.dateTimeFormat system property. One
     * leading and one trailing quote, single or double, are stripped and then spaces are trimmed,
     * so 'HH:mm' becomes HH:mm.
     */
    public static final FastDateFormat FDF = FastDateFormat.getInstance(
        System.getProperty("fusionreactor.logfile.dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS")
            .replaceAll("^[\"']|[\"']$", "").trim());

    static final String LS = System.getProperty("line.separator");

    private final StringBuffer buf = new StringBuffer(BUF_SIZE);

    private boolean showDateTime = false;
    private boolean showLevel = true;

    public LogFormatter() {
        super();
    }

    public LogFormatter(boolean showDateTime) {
        this.showDateTime = showDateTime;
    }

    public LogFormatter(boolean showDateTime, boolean showLevel) {
        this.showDateTime = showDateTime;
        this.showLevel = showLevel;
    }

    @Override
    public synchronized String format(LogRecord record) {
        // format is synchronized because every call reuses buf, and clearing it first keeps the
        // previous record's text out of this one.
        buf.delete(0, buf.length());

        if (showDateTime) {
            buf.append(FDF.format(new Date()));
            buf.append(" ");
        }

        if (showLevel) {
            buf.append(getLevelName(record.getLevel()) + " ");
        }

        buf.append(formatMessage(record));

        buf.append(LS);

        return buf.toString();
    }

    private String getLevelName(Level level) {
        // FINE, FINER and FINEST all print as DEBUG padded by spaces. Any other level uses its
        // standard name, such as WARNING.
        if (level == Level.FINEST || level == Level.FINER || level == Level.FINE) {
            return " DEBUG ";
        }
        return level.getName();
    }

}
