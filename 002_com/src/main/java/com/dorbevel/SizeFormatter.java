/*
 * Supplies a series of float values to a graph, by default twelve fixed sample values, and formats
 * the labels as byte sizes scaled by base.
 */
package com.dorbevel;

public class SizeFormatter implements GraphDataSource {
  public float[] sizes =
      new float[] {1, 2, 4, 3, 5, 6, 7, 8, 8, 7, 8, 10};

  private int unitMode = 1;
  private int base = 1024;

  /**
   * The cast binds before the multiply, so the fraction is dropped first: 3.7 gives 3 * 1024 =
   * 3072 bytes, shown as 3KB, and 2048 gives 2097152 bytes, shown as 2MB. Each step divides by
   * 1024 and truncates.
   */
  public String formatLabel(float arg) {
    if (unitMode == 1) {
      long size = (long) arg * base;
      if (size >= 1024) {
        size /= 1024;
        if (size >= 1024) {
          size /= 1024;
          if (size >= 1024)
            return Long.valueOf(size / 1024) + "GB";
          else
            return Long.valueOf(size) + "MB";
        }
        else
          return Long.valueOf(size) + "KB";
      }
      else
        return Long.valueOf(size) + "B";
    }
    else {
      return String.valueOf((int) arg);
    }
  }

  public int getCount() {
    return sizes.length;
  }

  /**
   * Replaces the series with a new float array holding each integer converted to float.
   */
  public void setSizes(int[] integers) {
    sizes = new float[integers.length];
    for (int i = 0; i < integers.length; i++) {
      sizes[i] = integers[i];
    }
  }

  public float valueAt(int i) {
    return sizes[i];
  }
}
