/*
 * Logger that keeps up to the 20 most recent events in memory, oldest first; log is synchronized.
 */
package com.dorbevel.util;

import java.util.Properties;

public class MemoryLogger
    implements Logger
{
    private int capacity = 20;
    private LogEvent[] events = new LogEvent[0];

    public MemoryLogger()
    {
    }

	public synchronized void log(LogEvent event)
    {
        // Once full, entries shift left by one so the oldest drops out and the last slot is
        // reused. Until then each call copies into an array one slot longer.
        if (events.length >= capacity)
        {
            System.arraycopy(events, 1, events, 0, events.length - 1);
        }
        else
        {
            LogEvent[] temp = new LogEvent[events.length + 1];
            System.arraycopy(events, 0, temp, 0, events.length);
            events = temp;
        }
        events[events.length - 1] = event;
    }

    public void setLogTimestamp(boolean logTimestamp)
    {
    }

    public void close()
    {
    }

    public void init(Properties config)
    {
    }
}
