/*
 * Compiles a list of source files, either into class objects returned as a Collection or, with a
 * class path, to a destination; the two boolean methods report whether an implementation supports
 * reloading and precompiling.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

public abstract interface ClassCompiler
{
  public abstract java.util.Collection compileClasses(java.util.List files, java.util.Map options)
    throws InstantiationException, CompilationException;

  public abstract void compileSource(java.util.List files, String classPath, String destination, java.util.Map options)
    throws InstantiationException, CompilationException;

  public abstract boolean supportsReload();

  public abstract boolean supportsPrecompile();
}
