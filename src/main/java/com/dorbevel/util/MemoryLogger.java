/*
 * Keeps the most recent log events in memory, at most 20, dropping the oldest once full. log and
 * getEvents synchronize on the logger, so a reader sees a consistent array.
 */
package com.dorbevel.util;

import java.util.Properties;

public class MemoryLogger implements Logger {
    private transient LoggerContext context;

    private int capacity;

    private LogEvent[] events;

    public synchronized void log(LogEvent ev) {
        // Below capacity the array grows by one slot per event; at capacity everything shifts
        // left, so the 21st event discards events[0] and lands in events[19].
        if (events.length >= capacity) {
            System.arraycopy(events, 1, events, 0, events.length - 1);
        } else {
            LogEvent ev2[] = new LogEvent[events.length + 1];
            System.arraycopy(events, 0, ev2, 0, events.length);
            events = ev2;
        }

        events[events.length - 1] = ev;
    }

    public void setContext(LoggerContext context) {
        this.context = context;
    }

    public synchronized LogEvent[] getEvents() {
        LogEvent[] copy = new LogEvent[events.length];

        // Each event is copied, so callers get stack traces as text and never the internal array.
        for (int i = 0; i < copy.length; i++)
            copy[i] = events[i].copy();

        return copy;
    }

    public void setLogTimestamp(boolean logTimestamp) {
    }

    public void close() {
    }

    public void init(Properties p) {
    }

    private final void initDefaults() {
        capacity = 20;
        events = new LogEvent[0];
    }

    public MemoryLogger() {
        initDefaults();
    }
}
