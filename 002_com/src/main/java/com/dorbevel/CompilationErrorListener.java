/*
 * Callback that is handed a DynamicCompilationException to report a failed compilation.
 */
package com.dorbevel;

import com.dorbevel.compiler.DynamicCompilationException;

public interface CompilationErrorListener
{
  public void onCompilationError(DynamicCompilationException e);
}
