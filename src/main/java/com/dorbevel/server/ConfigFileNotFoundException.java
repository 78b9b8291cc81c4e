/*
 * An InstantiationException whose message is the file argument it was given.
 */
package com.dorbevel.server;

public class ConfigFileNotFoundException extends InstantiationException
{
  public ConfigFileNotFoundException(String file)
  {
    super(file);
  }
}
