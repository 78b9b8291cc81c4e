package com.dorbevel.server.http;

import com.dorbevel.JSPCompiler;

public class JSPCompilationException extends Exception
{

  public JSPCompiler   compilation;
  public int           position;

  public JSPCompilationException(String message, JSPCompiler compilation, int position)
  {
    super(message);

    this.compilation = compilation;
    this.position  = position;
  }

  /**
   * Leaves the message and compilation null and the position 0.
   */
  public JSPCompilationException()
  {
  }

  public JSPCompiler getCompilation()
  {
    return compilation;
  }

  public int getPosition()
  {
    return position;
  }

}
