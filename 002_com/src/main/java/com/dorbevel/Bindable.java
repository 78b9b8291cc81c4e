package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

/**
 * Represents a named value whose type and slot can be resolved while
 * compiling.
 *
 */
public interface Bindable
{
  Object evaluate(boolean value) throws CompilationException;
  ByteString asByteString();
  CompileType getType();
  /**
   * Unlike getType, resolving the type may fail with a CompilationException.
   */
  CompileType resolveType() throws CompilationException;

  int getSlot();
}
