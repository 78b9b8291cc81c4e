package com.dorbevel;

import com.dorbevel.compiler.java.JavaExpression;

/**
 * A field and the optional expression that initializes it.
 *
 */
public class FieldInit
{
  public FieldName field;
  /**
   * The constructor sets only the field; initializer stays null until assigned.
   */
  public JavaExpression initializer;

  public FieldInit(FieldName name)
  {
    this.field = name;
  }
}
