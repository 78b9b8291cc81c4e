package com.dorbevel;

public class SystemProperties
{
  private static byte javaVersionFlag = 0;

  /**
   * With a true default, anything except "false", including a missing property, counts as true;
   * with a false default only "true" does. Any exception, such as a denied property read, returns
   * the default.
   */
  public static boolean getBooleanProperty(String paramString, boolean paramBoolean)
  {
    try
    {
      if (paramBoolean) return !"false".equalsIgnoreCase(System.getProperty(paramString));

      return "true".equalsIgnoreCase(System.getProperty(paramString));
    }
    catch (Throwable localThrowable) {
    }
    return paramBoolean;
  }

  /**
   * A missing or unparseable value returns the default.
   */
  public static int getIntProperty(String paramString, int paramInt)
  {
    try
    {
      String str = System.getProperty(paramString);

      if (str == null) return paramInt;

      return Integer.parseInt(str);
    }
    catch (Throwable localThrowable) {
    }
    return paramInt;
  }

  /**
   * Cached in javaVersionFlag: 0 means not yet checked, 1 means 1.4 or later, 2 means earlier. The
   * version strings are compared as text.
   */
  public static boolean isJava14OrLater()
  {
    if (javaVersionFlag == 0)
    {
      int i = 0;
      String str = System.getProperty("java.version");
      if (str.compareTo("1.4") >= 0) {
        i = 1;
      }
      javaVersionFlag = (byte)(2 - i);
    }
    boolean bool = false;
    if (javaVersionFlag == 1) bool = true;
    return bool;
  }
}
