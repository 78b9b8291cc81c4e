/*
 * A mutable holder for a single public int index.
 */
package com.dorbevel;

public class IndexHolder
{
    public int index;
}
