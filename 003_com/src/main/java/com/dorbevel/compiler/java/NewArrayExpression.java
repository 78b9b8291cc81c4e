/*
 * Compiles array creation. With one size expression it emits the length, then allocates a
 * primitive array by type code or a reference array by descriptor, and stores any listed
 * initializer elements one by one. With several size expressions it pushes them all and makes one
 * multi-dimensional allocation. writeSource prints either the sized form or the brace-initializer
 * form. getType reports an array one level deeper than type.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.ArgumentList;
import com.dorbevel.ArrayType;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.MethodRef2;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;
import java.util.List;

public class NewArrayExpression
    extends JavaExpression
{
    private MethodRef2 constructor;

    /**
     * The element type of the created array. In the multi-dimensional path it may itself be an
     * ArrayType, and then its element type and dimensions are used.
     */
    public JavaType type;

    public GetFieldExpression getInstanceExpression;

    public NewArrayExpression(byte[] data, int offset, int length,
                              JavaType type, List initializations,
                              ArgumentList elements)
    {
        super(data, offset, length);

        this.type = type;
        this.initializations = initializations;
        this.elements = elements;
    }

    public void writeSource(StringBuffer sb, String indent, boolean want)
    {
        sb.append("new ");

        // In the sized form an ArrayType prints by its element type and the brackets are added
        // below. The initializer form prints the full type name before "[] { ... }".
        if (elements == null && type instanceof ArrayType)
            sb.append(((ArrayType)type).getElementType().getName());
        else
            sb.append(type.getName());

        if (elements == null)
        {
            for (int i=0; i<initializations.size(); i++)
            {
                sb.append("[");

                ((JavaExpression)initializations.get(i)).
                    writeSource(sb, indent, false);

                sb.append("]");
            }

            if (type instanceof ArrayType)
            {
                for (int i=initializations.size(); i<=((ArrayType)type).getDimensions(); i++)
                {
                    sb.append("[]");
                }
            }
        }
        else
        {
            sb.append("[] { ");

            sb.append(MethodInvocationExpression.
                      formatArguments(elements));

            sb.append(" }");
        }
    }

    /**
     * Size expressions, one per sized bracket. emit reads this list without a null check, so it
     * must be non-null there.
     */
    public List initializations;
    /**
     * Initializer elements for the brace form, or null when the array is created from its sizes
     * alone.
     */
    public ArgumentList elements;

    public void emit(CodeGenerator generator, BytecodeWriter code, boolean valueUsed) throws CompilationException, IOException
    {
        if (initializations.size() == 1)
        {
            if (JavaTypes.isPrimitive(type))
            {
                generator.emit((JavaExpression)initializations.get(0), code, true);

                // These are the JVM newarray element codes: 4 boolean, 5 char, 6 float, 7 double,
                // 8 byte, 9 short, 10 int, 11 long. Any primitive not matched earlier is treated
                // as double.
                int typeNumber = 0;

                if (type == JavaTypes.BOOLEAN)
                    typeNumber = 4;
                else if (type == JavaTypes.BYTE)
                    typeNumber = 8;
                else if (type == JavaTypes.CHAR)
                    typeNumber = 5;
                else if (type == JavaTypes.SHORT)
                    typeNumber = 9;
                else if (type == JavaTypes.INT)
                    typeNumber = 10;
                else if (type == JavaTypes.FLOAT)
                    typeNumber = 6;
                else if (type == JavaTypes.LONG)
                    typeNumber = 11;
                else
                    typeNumber = 7; // double

                code.newPrimitiveArray(typeNumber);
            }
            else
            {
                generator.emit((JavaExpression)initializations.get(0), code, true);

                code.newReferenceArray(type.getDescriptor(false));
            }

            // Each element is stored as dup, index, value, store, so the array reference stays on
            // the stack for the next element and as the final result. Example: for {a, b} the
            // sequence is dup, 0, a, store, then dup, 1, b, store.
            if (elements != null)
            {
                for (int i=0; i<elements.count; i++)
                {
                    code.dup();

                    code.pushInt(i);

                    generator.emit(elements.expressions[i], code, true);

                    code.emitArrayStore
                            (ArraySetExpression.arrayStoreOpcode(type));
                }
            }
        }
        else
        {
            // All sizes are pushed in list order before the single allocation, which is told how
            // many dimensions to take.
            for (int i=0; i<initializations.size(); i++)
            {
                generator.emit((JavaExpression)initializations.get(i), code, true);
            }

            JavaType arrayType;

            // The descriptor passed is for the whole array type. An ArrayType element with d
            // dimensions becomes d + 1 dimensions, and a plain type becomes a one-dimensional
            // array of itself.
            if (type instanceof ArrayType)
                arrayType = ((ArrayType)type).getElementType().getArrayType(((ArrayType)type).getDimensions() + 1);
            else
                arrayType = type.getArrayType(1);

            code.newReferenceArrayInit
                (arrayType.getDescriptor(true),
                 initializations.size());
        }
    }

    public boolean usesVariable(ExpressionFilter filter)
        throws CompilationException
    {
        // getInstanceExpression is not set by the constructor, so it is checked only when it has
        // been assigned.
        if (getInstanceExpression  != null &&
            getInstanceExpression.usesVariable(filter))
        {
            return true;
        }

        if (initializations != null)
        {
            for (int i=0; i<initializations.size(); i++)
            {
                JavaExpression initializer = (JavaExpression)initializations.get(i);

                if (initializer.usesVariable(filter))
                {
                    return true;
                }
            }
        }

        if (elements != null)
        {
            for (int i=0; i<elements.count; i++)
            {
                if (elements.expressions[i].usesVariable(filter))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public JavaType getType()
        throws CompilationException
    {
        return type.getArrayType(1);
    }
}
