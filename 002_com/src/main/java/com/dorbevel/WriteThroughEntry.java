package com.dorbevel;

import java.util.Map;

/** A Map.Entry that writes back to a backing map when the value is set. */
public class WriteThroughEntry
    implements Map.Entry
{
    private Object key;
    private Object value;
    private Map backingMap;
    
    public Object getValue()
    {
        return this.value;
    }
    
    /**
     * Writes to the backing map and to this entry. The return value is what the map held for the key before the
     * put.
     */
    public Object setValue(Object value)
    {
        Object previous = this.backingMap.put(this.key, value);
        this.value = value;
        return previous;
    }
    
    public WriteThroughEntry(Object key, Object value, Map backingMap)
    {
        this.key = key;
        this.value = value;
        this.backingMap = backingMap;
    }
    
    public Object getKey()
    {
        return this.key;
    }
}
