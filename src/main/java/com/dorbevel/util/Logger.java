package com.dorbevel.util;


import java.util.Properties;

/**
 * The Logger class interface
 */
public interface Logger
{
    /**
     * logs (or retains) the LogEvent
     */
    void log(LogEvent event);
   
    /**
     * closes the log
     */
    void close();

    /**
     * These are configuration hooks; an implementation may ignore them, as MemoryLogger does.
     */
    void setLogTimestamp(boolean logTimestamp);
    
    void init(Properties props);
        
    void setContext(LoggerContext context);
}
