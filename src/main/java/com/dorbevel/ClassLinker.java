package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;

/**
 * Links the constant pool entries of a class file.
 */
public class ClassLinker
{
  public ClassLinker ()
  {
  }

  public static boolean isIdentifierChar (char ch, boolean initial)
  {
    if (ch == '.')
      return false;
    else if (ch == '/')
      return true;

    return initial ? Character.isJavaIdentifierStart (ch) :
        Character.isJavaIdentifierPart (ch);
  }

  private ClassFileCodec cn;

  public void link (ClassFileCodec cn)
    throws ClassFormatException
  {
    this.cn = cn;

    // Link all pool entries.
    for (int i = 0; i < (cn.getPoolCount ()); i++)
      cn.getPoolEntry (i + 1).link (cn);
  }
}
