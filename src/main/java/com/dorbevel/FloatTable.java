/*
 * Indexed float values with a size and a way to format one as text.
 */
package com.dorbevel;

public abstract interface FloatTable
{
  public abstract float getFloat(int index);

  public abstract int size();

  public abstract String formatFloat(float value);
}
