/*
 * A live Map.Entry view over a flat array in which pair i keeps its key at slot 2i and its value
 * at 2i+1. setValue writes straight into that shared array.
 */
package com.dorbevel;

import java.util.Map;

public class ArrayMapEntry
        implements Map.Entry
{
    private Object [] array;
    private int       index;

    public Object getValue()
    {
        return (array[index+1]);
    }

    public Object setValue(Object o)
    {
        Object result;

        result          = array[index+1];

        array[index+1]  = o;

        return (result);
    }

    public ArrayMapEntry(Object [] array,int index)
    {
        this.array = array;
        // Pair index 3 becomes slot 6, so the key is array[6] and the value is array[7].
        this.index = index*2;
    }

    public Object getKey()
    {
        return (array[index]);
    }
}
