/*
 * Contract for anything that writes its own bytes into a ByteWriter, given the codec writing the
 * class file.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public interface Emittable {
  public void write( ClassFileCodec codec, ByteWriter writer )
    throws IOException, CompilationException;
}
