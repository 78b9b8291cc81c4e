/*
 * Receives LogEvent objects, one call per event.
 */
package com.dorbevel.util;

public interface Logger
{
    void log(LogEvent event);
}
