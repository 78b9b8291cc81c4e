/*
 * Serializable record of a log message with an optional throwable, a type code and a timestamp in
 * milliseconds.
 */
package com.dorbevel.util;

import java.io.Serializable;

public class LogEvent implements Serializable
{
    public final static long serialVersionUID = -3523880675037507039L;
    private String message;
    private Throwable throwable;
    private String throwableTrace;
    private int type;
    private long time;

    public LogEvent(String message)
    {
        this(message, null);
    }

    public LogEvent(String message, Throwable throwable)
    {
        // Picks type 1 without a throwable and 3 with one, and stamps the current time.
        this(message,
             throwable,
             throwable == null
             ? 1
             : 3,
             System.currentTimeMillis());
    }

    public LogEvent(String message, Throwable throwable, int type, long time)
    {
        this.message   = message;
        this.throwable = throwable;
        this.type      = type;
        this.time      = time;
    }
}
