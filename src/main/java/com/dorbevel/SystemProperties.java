/*
 * Reads system properties as booleans and ints, and falls back to the default when a property is
 * missing, unparsable or unreadable. It also caches whether the runtime reports Java 1.4 or later.
 */
package com.dorbevel;

public class SystemProperties
{
  private static byte javaVersionFlag = 0;

  public static boolean getBooleanProperty(String name, boolean defaultValue)
  {
    try
    {
      // With default true only "false" turns it off; with default false only "true" turns it on,
      // ignoring case.
      if (defaultValue) return !"false".equalsIgnoreCase(System.getProperty(name));

      return "true".equalsIgnoreCase(System.getProperty(name));
    }
    catch (Throwable ignored) {
    }
    return defaultValue;
  }

  public static int getIntProperty(String name, int defaultValue)
  {
    try
    {
      String value = System.getProperty(name);

      if (value == null) return defaultValue;

      return Integer.parseInt(value);
    }
    catch (Throwable ignored) {
    }
    return defaultValue;
  }

  public static boolean isJava14OrLater()
  {
    // javaVersionFlag is 0 until first checked, then 1 for 1.4 or later and 2 for earlier;
    // versions are compared as text, so "1.3.1" gives 2.
    if (javaVersionFlag == 0)
    {
      int later = 0;
      String version = System.getProperty("java.version");
      if (version.compareTo("1.4") >= 0) {
        later = 1;
      }
      javaVersionFlag = (byte)(2 - later);
    }
    boolean result = false;
    if (javaVersionFlag == 1) result = true;
    return result;
  }
}
