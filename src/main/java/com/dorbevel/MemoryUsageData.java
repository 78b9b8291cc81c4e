/*
 * Supplies chart values, twelve sample numbers by default, which setValues replaces. It also
 * formats them as byte sizes scaled by a multiplier, or as plain integers.
 */
package com.dorbevel;

public class MemoryUsageData implements FloatTable
{
  public float[] values;
  // 1 means the values are byte amounts, scaled by multiplier
  private int unit;
  private int multiplier;

  public float getFloat(int index)
  {
    return values[index];
  }

  public int size()
  {
    return values.length;
  }

  public void setValues(int[] newValues)
  {
    // A fresh array is built, so the given int array is not kept.
    values = new float[newValues.length];
    for (int i = 0; i < newValues.length; i++)
      values[i] = newValues[i];
  }

  public String formatFloat(float value)
  {
    if (unit == 1)
    {
      // The value is truncated and then scaled. Each step divides by 1024 with truncation: 3 gives
      // 3072 B, shown as "3KB", and 1.5 gives 1024 B, shown as "1KB".
      long v = ((long) value) * multiplier;
      if (v < 1024)
        return "" + v + 'B';
      v /= 1024;
      if (v < 1024)
        return "" + v + "KB";
      v /= 1024;
      if (v < 1024)
        return "" + v + "MB";
      return "" + (v / 1024) + "GB";
    }
    else
      return String.valueOf((int) value);
  }

  private final void initDefaults()
  {
    values = new float[]
        { 1, 2, 4, 3, 5, 6, 7, 8, 8, 7, 8, 10 };

    unit = 1;
    multiplier = 1024;
  }

  public MemoryUsageData()
  {
    initDefaults();
  }
}
