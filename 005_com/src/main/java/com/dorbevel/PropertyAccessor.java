/*
 * Reads string, double, int and boolean values by string key and writes doubles; expressions such
 * as ValueMismatchComparator receive it in evaluate.
 */
package com.dorbevel;

public abstract interface PropertyAccessor
{
  public abstract String getString2(String paramString);

  public abstract double getDouble2(String paramString);

  public abstract int getInt2(String paramString);

  public abstract boolean getBoolean2(String paramString);

  public abstract void setDouble2(String paramString, double paramDouble);
}
