/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package com.dorbevel.bytecode.codeshrinker;

public class MissingDependencyException
 extends Exception
{
  public MissingDependencyException(String message)
  {super(message);}
}
