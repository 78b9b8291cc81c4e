/*
 * Compiles object creation with new. emit allocates the object and duplicates the reference when
 * the result is needed. It then pushes any enclosing-instance reference and captured values,
 * followed by the converted constructor arguments, and calls the constructor with invokespecial.
 * When the created type has an outer type, the descriptor is rebuilt so the outer instance (for
 * non-static types) and the captured values come before the declared parameters.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.ArgumentList;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CapturedField;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.MethodRef2;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class NewExpression
    extends JavaExpression
{
    public JavaType type;

    public MethodRef2 constructor;

    public GetFieldExpression getInstanceExpression;

    public ArgumentList arguments;

    /**
     * The number of enclosing levels to walk to reach the outer instance. 0 pushes none. A
     * positive value loads local 0 and then follows outerCount - 1 outer fields.
     */
    public byte         outerCount;

    public void writeSource(StringBuffer sb, String indent, boolean want)
    {
        sb.append("new " + type.getName() + "(" + MethodInvocationExpression.formatArguments(arguments) + ")");
    }

    public NewExpression(byte[] data, int offset, int length,
                         JavaType type, MethodRef2 constructor,
                         ArgumentList arguments, byte outerCount)
    {
        super(data, offset, length);

        this.type       = type;
        this.constructor = constructor;
        this.arguments   = arguments;
        this.outerCount  = outerCount;
    }

    public void emit(CodeGenerator generator, BytecodeWriter code, boolean valueUsed)
         throws CompilationException, IOException
    {
         try
         {
         code.newObject(type.getDescriptor(false));

         if (valueUsed)
         {
              // The duplicate remains after invokespecial takes one copy, which leaves the new
              // reference as the expression's value.
              code.dup();
         }

         int parameterSize = 0;

         if (outerCount != 0)
         {
              if (outerCount > 0)
              {
                   parameterSize += 1;

                   // Local 0 is loaded as the start of the chain of outer references and adds one
                   // slot.
                   code.loadLocal(0);

                   JavaType outer = type.getOuterType();

                   // The loop decrements the outerCount field itself, so the field reads 0 once
                   // the loop ends. Example: outerCount 3 loads local 0, then follows the outer
                   // field twice, first on type's outer type and then on that type's outer type.
                   while (--outerCount > 0)
                   {
                        code.getField
                             (outer.getDescriptor(false), JavaTypes.OUTER_FIELD_NAME,
                              outer.getOuterType().getDescriptor(true), false);

                        outer = outer.getOuterType();
                   }
              }

              // Captured values are pushed in the captured map's iteration order, each from its
              // index through emitConstant. Each adds one slot, or two for long and double.
              if (this.type instanceof ExpressionOptimizer && ((ExpressionOptimizer)this.type).info.captured != null)
              {
                   int currentParameter = 2;

                   Iterator iterator =
                        ((ExpressionOptimizer)this.type).info.captured.entrySet().iterator();

                   while (iterator.hasNext())
                   {
                        CapturedField capture =
                             (CapturedField)((Map.Entry)iterator.next()).getKey();

                        GetFieldExpression.emitConstant
                             (code, capture.getType(), capture.getIndex());

                        if (capture.getType() == JavaTypes.LONG ||
                            capture.getType() == JavaTypes.DOUBLE)
                        {
                             parameterSize += 2;
                        }
                        else
                        {
                             parameterSize += 1;
                        }
                   }
              }
         }

         JavaType[] paramTypes = constructor.getParameterTypes();

         if (arguments != null)
         {
              for (int i=0; i<arguments.count; i++)
              {
                   generator.emit(arguments.expressions[i], code, true);

                   if (arguments.argumentTypes[i] != paramTypes[i])
                   {
                        ArithmeticExpression.writeConversion
                             (code, arguments.argumentTypes[i],
                              paramTypes[i]);
                   }
              }
         }

         // The declared parameter slots are added on top of the outer and captured slots counted
         // above. A constructor returns void, so nothing is subtracted.
         for (int i=0; i<paramTypes.length; i++)
         {
              if (paramTypes[i] == JavaTypes.DOUBLE || paramTypes[i] == JavaTypes.LONG)
              {
                   parameterSize += 2;
              }
              else
              {
                   parameterSize += 1;
              }
         }

         if (type.getOuterType() != null)
         {
              // The prefix holds the outer type unless the created type is static, plus one entry
              // per captured value. Example: a non-static inner type with one captured int and a
              // constructor taking String gets (Outer, int, String).
              int argumentCount =
                   type.isStatic() ? 0 : 1;

              if (this.type instanceof ExpressionOptimizer && ((ExpressionOptimizer)this.type).info.captured != null)
              {
                   argumentCount +=
                        ((ExpressionOptimizer)this.type).info.captured.size();
              }

              JavaType[] types = new JavaType[paramTypes.length + argumentCount];

              System.arraycopy(paramTypes, 0, types, argumentCount, paramTypes.length);

              if (!type.isStatic())
              {
                   types[0] = type.getOuterType();
              }

              // This is true only when captured values exist, because argumentCount then exceeds
              // the outer-instance slot count.
              if (argumentCount > (type.isStatic() ? 0 : 1))
              {
                   int currentArgument = type.isStatic() ? 0 : 1;

                   Iterator iterator =
                        ((ExpressionOptimizer)this.type).info.captured.entrySet().iterator();

                   while (iterator.hasNext())
                   {
                        types[currentArgument ++] = ((ExpressionFilter)((Map.Entry)iterator.next()).getKey()).getType();
                   }
              }

              paramTypes = types;
         }

         code.invokeSpecial(type.getDescriptor(false), JavaTypes.CONSTRUCTOR_NAME,
                            generator.context.signatures.methodDescriptor(paramTypes, JavaTypes.VOID),
                            parameterSize);
         }
         catch (Throwable t)
         {
              throw t;
         }
    }

    public boolean usesVariable(ExpressionFilter filter)
        throws CompilationException
    {
        if (getInstanceExpression  != null &&
            getInstanceExpression.usesVariable(filter))
        {
            return true;
        }

        // arguments may be null here, and the loop condition checks it before each access.
        for (int i=0; arguments != null && i<arguments.count; i++)
        {
            if (arguments.expressions[i].usesVariable(filter))
            {
                return true;
            }
        }

        return false;
    }

    public JavaType getType()
        throws CompilationException
    {
        return type;
    }
}
