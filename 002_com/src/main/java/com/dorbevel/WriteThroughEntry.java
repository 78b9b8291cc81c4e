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
     * Writes only to the backing map. The return value is what the map held for the key before the
     * put.
     */
    public Object setValue(Object value)
    {
        return this.backingMap.put(this.key, value);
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
