/*
 * Base for compile-time types that caches array types by dimension and collects a type's
 * interfaces into a set. Subclasses supply the names, members, supertypes and dimension flags that
 * these two methods build on.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.util.Set;

public abstract class AbstractJavaType implements CompileType
{
  private CompileType[] arrayTypes;

  /**
   * Dimension 0 returns this type itself. Any other dimension gets the ArrayType at index
   * dimension-1, built once and then reused, so repeated calls return the same instance. For
   * example, a first call with 2 makes a four-slot cache and fills slot 1.
   */
  public CompileType getArrayOf(int dimension)
  {
    if (dimension == 0)
      return this;
    if (arrayTypes == null)
      arrayTypes = new CompileType[(dimension > 4) ? dimension : 4];
    else
    if (dimension > 4 && dimension > arrayTypes.length)
    {
      CompileType[] newArray = new CompileType[dimension];
      System.arraycopy(arrayTypes, 0, newArray, 0, arrayTypes.length);
      arrayTypes = newArray;
    }
    CompileType type = arrayTypes[dimension - 1];
    if (type == null)
    {
      type = new ArrayType(this, dimension);
      arrayTypes[dimension - 1] = type;
    }
    return type;
  }

  public void collectTypes(Set types) throws CompilationException
  {
    // Only when bit 0x200 of getDimensions is set does the type add itself, and it stops early if
    // it is already present. In every other case its direct interfaces are added, without
    // recursing into their interfaces.
    if ((getDimensions() & 0x200) != 0)
    {
      // Already got a copy of this interface
      if (types.contains(this))
        return;
      types.add(this);
    }
    // Add all the interfaces
    CompileType[] interfaces = getInterfaces();
    for (int i = 0; i < interfaces.length; i++)
    {
      types.add(interfaces[i]);
    }
  }

  public abstract ByteString toByteString(boolean asDescriptor);

  public abstract CompileType[] getInterfaces() throws CompilationException;

  public abstract CompileExpression[] getMembers() throws CompilationException;

  public abstract CompileExpression[] getMethods() throws CompilationException;

  public abstract Bindable findMember(ByteString name) throws CompilationException;

  public abstract ByteStringHolder getOwnerClass();

  public abstract ByteString getSignature();

  public abstract CompileType getComponentType() throws CompilationException;

  public abstract CompileType getSuperType() throws CompilationException;

  public abstract boolean isPrimitive() throws CompilationException;

  public abstract int getDimensions();
}
