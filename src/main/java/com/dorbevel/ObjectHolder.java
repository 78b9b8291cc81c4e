/*
 * Keeps one JspPageCompiler reference, set once when the holder is created.
 */
package com.dorbevel;

public class ObjectHolder
{
  final JspPageCompiler target;

  public ObjectHolder(JspPageCompiler target)
  {
    this.target = target;
  }
}
