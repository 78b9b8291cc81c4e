package com.dorbevel;

import java.io.IOException;

/**
 * For contexts whose entries carry a modification time that can be read and set by name.
 */
public interface LastModifiedAware
{
    /**
     * Sets the last modified time of an existing entry.
     *
     * @return false if the underlying file system does not support timestamps.
     */
    public boolean setLastModified2(String resource, long time)
        throws IOException;


    public long getLastModified(String resource)
        throws IOException;
}
