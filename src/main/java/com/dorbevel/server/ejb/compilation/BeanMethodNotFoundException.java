/*
 * A compilation failure that carries, along with its message, the reflected bean method it
 * concerns, kept in a protected field.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class BeanMethodNotFoundException
  extends CompilationException
{
  protected Method method;
  
  public BeanMethodNotFoundException(String message, Method method)
  {
    super(message);
    this.method = method;
  }
}
