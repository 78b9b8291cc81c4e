/*
 * Constant pool entry with no members of its own.
 */
package com.dorbevel;

public
class EmptyConstant
  extends ConstantPoolEntry
{
}
