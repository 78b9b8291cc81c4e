/*
 * Runs compilation inside AccessController.doPrivileged by handing it a CompileAction built from
 * the arguments, so the work runs with this code's own permissions rather than its callers'. Both
 * public methods unwrap the PrivilegedActionException and rethrow CompilationException,
 * InstantiationException and runtime exceptions unchanged. Subclasses supply doCompile.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class BaseCompiler
implements ClassCompiler
{
public Collection compileClasses(final List entries, final Map classPath) throws InstantiationException, CompilationException
{
  try
  {
    return (Collection)AccessController.doPrivileged(
      new CompileAction(this, entries, classPath));
  }
  catch (PrivilegedActionException paex)
  {
    // Only the two declared checked types and unchecked exceptions pass through as they are; any
    // other checked exception becomes an InternalError whose message holds its text.
    Exception e = paex.getException();
    if (e instanceof CompilationException)
      throw (CompilationException)e;
    else if (e instanceof InstantiationException)
      throw (InstantiationException)e;
    else if (e instanceof RuntimeException)
      throw (RuntimeException)e;
    else
      throw new InternalError("Compilation exception: " + e);
  }
}

public void compileSource(final List entries, final String name, final String sourcePath, final Map classPath) throws InstantiationException, CompilationException
{
  try
  {
    // Same privileged path as compileClasses, but with a class name and source path, and the
    // action's result is discarded.
    AccessController.doPrivileged(
      new CompileAction(this, entries, name, sourcePath, classPath));
  }
  catch (PrivilegedActionException paex)
  {
    Exception e = paex.getException();
    if (e instanceof CompilationException)
      throw (CompilationException)e;
    else if (e instanceof InstantiationException)
      throw (InstantiationException)e;
    else if (e instanceof RuntimeException)
      throw (RuntimeException)e;
    else
      throw new InternalError("Compilation exception: " + e);
  }
}

abstract public void doCompile(List entryPoints, Map sources) throws InstantiationException, CompilationException, IOException;

}
