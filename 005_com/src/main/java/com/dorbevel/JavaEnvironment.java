/*
 * Reads JVM system properties: a boolean flag with a default, and whether the runtime version
 * string sorts at or after "1.4", cached after the first check.
 */
package com.dorbevel;

public class JavaEnvironment
{
  /**
   * 0 until the first check, then 1 for 1.4 or later and 2 for earlier versions.
   */
  private static byte versionCache;

	public static boolean getBooleanProperty(String key, boolean defaultValue)
	{
		try
		{
			if (defaultValue)
			{
				return !"false".equalsIgnoreCase(System.getProperty(key));
			} else
			{
				return "true".equalsIgnoreCase(System.getProperty(key));
			}
		} catch (Throwable th)
		{
			//unreadable properties fall back to the default
		}

		return defaultValue;
	}

  public static boolean isJava14OrLater()
  {
    if(versionCache==0)
    {
      // Plain string comparison, so "1.3.1" sorts below "1.4" and "1.6.0" sorts above it.
      versionCache=System.getProperty("java.version").compareTo("1.4")>=0?(byte)1:(byte)2;
    }

    if(versionCache==1)
    {
      return true;
    }
    return false;
  }
}
