/*
 * Fans every logging call out to a list of child loggers, so one Logger reference can drive
 * several sinks. Children are added with addLogger, and log, logEntry, setLogTimestamp and close
 * each pass the call to them in insertion order. Until the first add the list stays null, and each
 * of those calls returns at once.
 */
package com.dorbevel;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CollectionLogger
  implements Logger
{
  // Data

  protected List loggers;

  /**
   * The list is created lazily on the first add. Duplicates are kept, so a logger added twice
   * receives each event twice.
   */
  public void addLogger(Logger logger)
  {
    if (loggers == null)
      loggers = new ArrayList();

    loggers.add(logger);
  }

  /**
   * Closed children stay in the list, so later log calls still reach them.
   */
  public void close()
  {
    if (loggers == null)
      return;

    for (int i = 0;i < loggers.size(); i++)
    {
      Logger logger = (Logger)loggers.get(i);
      logger.close();
    }
  }

  /**
   * Properties are ignored, and the child loggers are not initialised from here.
   */
  public void init(Properties p)
  {
  }

  public void log(LogEvent e)
  {
    if (loggers == null)
      return;

    for (int i = 0;i < loggers.size(); i++)
    {
      Logger logger = (Logger)loggers.get(i);
      logger.log(e);
    }
  }

  public String toString()
  {
    if (loggers == null)
      return "[empty CollectionLogger]";

    return loggers.toString();
  }

  public void setLogTimestamp(boolean flag)
  {
    if (loggers == null)
      return;

    for (int i = 0;i < loggers.size(); i++)
    {
      Logger logger = (Logger)loggers.get(i);
      logger.setLogTimestamp(flag);
    }
  }

  public void logEntry(ExceptionPrinter ex)
  {
    if (loggers == null)
      return;

    for (int i = 0;i < loggers.size(); i++)
    {
      Logger logger = (Logger)loggers.get(i);
      logger.logEntry(ex);
    }
  }
}
