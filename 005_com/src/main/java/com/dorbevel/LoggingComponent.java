/*
 * Base for components that log through an optional Logger. With no logger set, every log call does
 * nothing.
 */
package com.dorbevel;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.MemoryLogger;

/**
 * This class provides a starting structure for the logging of components.
 *
 */
public class LoggingComponent
{
    protected Logger logger;
    public ApplicationConfig userManager;
    protected MemoryLogger memoryLogger = new MemoryLogger();

    protected String getComponentName()
    {
        return null;
    }

    protected void logStopped(String reason)
    {
        String name = getComponentName();
        // E.g. name "web" and reason "shutdown" give "web Stopped (shutdown)"; with both null the
        // text is just "Stopped".
        log((name == null ? "" : name + " ") + "Stopped" + (reason == null ? "" : " (" + reason + ")"));
    }

    public void log(LogEvent event)
    {
        if (logger != null)
            logger.log(event);
    }

    public void log(String message)
    {
        if (logger != null)
            logger.log(new LogEvent(message));
    }

    public void log(String message, Throwable throwable)
    {
        if (logger != null)
            logger.log(new LogEvent(message, throwable));
    }

    public void stop(String notice)
    {
        stop(notice, true);
    }

    /**
     * Passing false skips the stop message entirely.
     */
    public void stop(String notice, boolean doIt)
    {
        if (doIt)
            logStopped(notice);
    }
}
