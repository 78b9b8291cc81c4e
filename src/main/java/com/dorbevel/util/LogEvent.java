/*
 * Records one log message with an optional Throwable, a severity type from 1 to 4 and a time in
 * milliseconds, taken as the current time unless given. copy keeps the stack trace only as text,
 * so copies are handed out without the Throwable itself.
 */
package com.dorbevel.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.Serializable;

public class LogEvent implements Serializable {
    public final static long serialVersionUID = -3523880675037507039L;

    public final static int TYPE_NORMAL = 1;

    public final static int TYPE_WARNING = 2;

    public final static int TYPE_ERROR = 3;

    public final static int TYPE_CRITICALERROR = 4;

    private String message;

    private Throwable throwable;

    private String throwableTrace;

    private int type;

    private long time;

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public int getType() {
        // A type below 1, possible only through the four-argument constructor, falls back to ERROR
        // when a Throwable is present and NORMAL otherwise.
        if (type < 1)
            return (throwable == null) ? TYPE_NORMAL : TYPE_ERROR;
        else
            return type;
    }

    public long getTime() {
        return time;
    }

    public String getStackTraceString() {
        // A copied event has no Throwable but keeps its saved trace text, which is returned first.
        if (throwableTrace != null)
            return throwableTrace;

        if (throwable == null)
            return null;

        // Prints the trace into an in-memory writer; the flush pushes buffered text into it before
        // it is read.
        CharArrayWriter caw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(caw);
        throwable.printStackTrace(pw);

        pw.flush();
        pw.close();

        return new String(caw.toCharArray());
    }

    public LogEvent copy() {
        LogEvent back = new LogEvent(message);
        back.type = type;
        back.time = time;
        // The copy's throwable stays null, so its trace survives only as this string.
        back.throwableTrace = getStackTraceString();

        return back;
    }

    public LogEvent(String message) {
        this(message, null);
    }

    public LogEvent(String message, Throwable throwable) {
        this(message, throwable, (throwable == null) ? TYPE_NORMAL : TYPE_ERROR, System
                .currentTimeMillis());
    }

    public LogEvent(String message, Throwable throwable, int eventType, long eventTime) {
        this.message = message;
        this.throwable = throwable;
        this.type = eventType;
        this.time = eventTime;
    }
}
