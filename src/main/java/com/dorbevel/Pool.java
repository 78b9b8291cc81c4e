/*
 * Declares acquiring a WebAppConfig, optionally passing a reloadClasses flag.
 */
package com.dorbevel;

public interface Pool
{
  public WebAppConfig acquire ()
    throws InstantiationException;

  public WebAppConfig acquire (boolean reloadClasses)
    throws InstantiationException;
}
