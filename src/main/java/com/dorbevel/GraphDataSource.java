/*
 * Indexed float series plus label formatting, read by GraphPanel on every repaint.
 */
package com.dorbevel;

public interface GraphDataSource
{
    public int getCount();

    public float valueAt(int index);

    public String formatLabel(float value);
}
