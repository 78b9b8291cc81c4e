package com.dorbevel;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes text output to a PrintWriter.
 *
 */
public interface TextPageWriter
{
    /**
     * Writes to p. Any IOException propagates to the caller.
     */
    public void writeTo(PrintWriter p, String info) throws IOException;
}
