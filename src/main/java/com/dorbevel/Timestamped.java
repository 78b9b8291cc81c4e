/*
 * Reads or sets the modification time of a named entry.
 */
package com.dorbevel;

import java.io.IOException;

public interface Timestamped {
    public boolean touch(String name, long time) throws IOException;

    public long getModified(String name) throws IOException;
}
