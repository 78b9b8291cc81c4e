/*
 * Reports the size of a named entry, throwing IOException on failure.
 */
package com.dorbevel;

import java.io.IOException;

public interface Sized {
    public long getSize(String name) throws IOException;
}
