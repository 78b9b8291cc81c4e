package com.dorbevel;

/**
 * Holds one JspPageCompiler reference, fixed at construction.
 */
public class ObjectHolder
{
  final JspPageCompiler target;

  public ObjectHolder(JspPageCompiler paramJspPageCompiler)
  {
    this.target = paramJspPageCompiler;
  }
}
