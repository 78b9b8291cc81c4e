/*
 * Describes an array type as an element type plus a dimension count, and answers type queries for
 * it: members come from the object type, and it has no supertype, no methods and no interfaces.
 * Its two byte-string forms are built lazily from the element's form, once per dimension, and are
 * cached in separate fields. Both caches therefore depend on elementType and dimensions staying
 * unchanged after construction.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

public class ArrayType
    implements CompileType
{
    private CompileType elementType;
    private int         dimensions;
    private ByteString  cachedSignature;
    private ByteString  cachedSignatureBytes;

    public ByteStringHolder getOwnerClass()
    {
        return JavaResolver.emptyPackage;
    }

    public CompileType getArrayOf(int moreDimensions)
    {
        // Adds the dimensions instead of wrapping this array, so asking an int[][] for one more
        // dimension yields the element type's three-dimensional array, not an array of arrays.
        return elementType.getArrayOf(dimensions + moreDimensions);
    }

    public CompileExpression[] getMethods()
    {
        return null;
    }

    public CompileType getComponentType()
    {
        return JavaResolver.objectType;
    }

    public ArrayType(CompileType elementType, int dimensions)
    {
        this.elementType = elementType;
        this.dimensions  = dimensions;
    }

    public int hashCode()
    {
        // Uses the same two values that equals compares, so equal arrays always hash alike.
        return elementType.hashCode() + dimensions;
    }

    public String toString()
    {
        String result = elementType.toString();

        for (int i = 0; i < dimensions; i++)
        {
            result = result + "[]";
        }

        return result;
    }

    public ByteString toByteString(boolean binary)
    {
        // The binary flag is not consulted: on the first call the cache takes the element's binary
        // form with JavaResolver.openBracket prepended once per dimension, and later calls return
        // it unchanged.
        if (cachedSignatureBytes == null)
        {
            cachedSignatureBytes = elementType.toByteString(true);
            
            for (int i = 0; i < dimensions; i++)
            {
                cachedSignatureBytes = JavaResolver.openBracket.concat(cachedSignatureBytes);
            }
        }
        
        return cachedSignatureBytes;
    }

    public CompileExpression[] getMembers() throws CompilationException
    {
        return JavaResolver.objectType.getMembers();
    }
    
    public boolean equals(Object e)
    {
        if (e instanceof ArrayType)
        {
            ArrayType a = (ArrayType)e;

            return a.elementType.equals(elementType) && dimensions == a.dimensions;
        }

        return false;
    }

    public Bindable findMember(ByteString name)
    {
        return null;
    }

    public int getDimensions2()
    {
        return dimensions;
    }

    public ByteString getSignature()
    {
        if (cachedSignature == null)
        {
            // Unlike toByteString, the suffix goes after the element signature, once per
            // dimension.
            cachedSignature = elementType.getSignature();
            for (int i = 0; i < dimensions; i++)
            {
                cachedSignature = cachedSignature.concat(JavaResolver.arraySuffix);
            }
        }
            
        return cachedSignature;
    }

    public CompileType getElementType()
    {
        return elementType;
    }

    public CompileType getSuperType() throws CompilationException
    {
        return null;
    }

    public CompileType[] getInterfaces()
    {
        return JavaResolver.EMPTY_TYPES;
    }

    public boolean isPrimitive()
    {
        return false;
    }

    public int getDimensions()
    {
        return 0;
    }
}
