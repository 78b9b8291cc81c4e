/*
 * Contract for one class-file attribute: it can report its name and write itself through the codec
 * to the output stream.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public interface Attribute {
    public void write(ClassFileCodec target, ExpandingOutputStream out) throws IOException, CompilationException;

    /**
     * Fetches the name of this attribute
     */
    public ByteString getAttributeName();
}
