/*
 * Forwards every logging call to a list of loggers, in the order they were added. The list is
 * created by the first addLogger, so until then each method returns at once and toString reports
 * an empty collection; init ignores its properties.
 */
package com.dorbevel;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CollectionLogger
    implements Logger
{
    /**
     * Duplicates are not checked, so a logger added twice receives every event twice.
     */
    public void addLogger(Logger logger)
    {
        if (loggers == null)
            loggers = new ArrayList();

        loggers.add(logger);
    }

    protected List loggers;

    public void init( Properties p )
    {}

    public void setContext(LoggerContext context)
    {
        if (loggers == null)
            return;

        for (int i = 0; i < loggers.size(); i++)
        {
            ((Logger)loggers.get(i)).setContext(context);
        }
    }

    public void log(LogEvent event)
    {
        if (loggers == null)
            return;

        for (int i = 0; i < loggers.size(); i++)
        {
            ((Logger)loggers.get(i)).log(event);
        }
    }

    public void setLogTimestamp( boolean set )
    {
        if (loggers == null)
            return;

        for (int i = 0; i < loggers.size(); i++)
        {
            ((Logger)loggers.get(i)).setLogTimestamp(set);
        }
    }

    /**
     * Delegates to the list's toString, which includes each logger's own text.
     */
    public String toString()
    {
        if (loggers == null)
            return "[empty CollectionLogger]";

        return loggers.toString();
    }

    public void close()
    {
        if (loggers == null)
            return;

        for (int i = 0; i < loggers.size(); i++)
        {
            ((Logger)loggers.get(i)).close();
        }
    }

}
