/*
 * Contract for class-file parts, such as field and method attributes, that write themselves into a
 * stream with the help of the writer.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public interface ClassFileWritable 
{
  public void write(ClassFileWriter writer, ExpandableByteStream out) throws IOException, CompilationException;
}
