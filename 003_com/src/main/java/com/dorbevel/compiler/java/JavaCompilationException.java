/*
 * A compilation error that records where it happened, either as a code generator with a position
 * or as a source region. Each constructor fills only its own fields, and the rest stay at null or
 * 0.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.CodeGenerator;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

public class JavaCompilationException
     extends CompilationException
{
     public CodeGenerator file;
     public int           pos;
     public ByteString region;

     public JavaCompilationException(String message, CodeGenerator file, int pos)
     {
          super(message);

          this.file = file;
          this.pos  = pos;
     }

     public JavaCompilationException(String message, ByteString region)
     {
          super(message);

          this.region = region;
     }

     /**
      * Returns null when the constructor taking a file and position was used.
      */
     public ByteString getRegion()
     {
          return region;
     }
}
