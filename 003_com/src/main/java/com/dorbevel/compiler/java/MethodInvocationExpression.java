/*
 * Compiles a method or constructor call. The constructor marks a call to a private method as
 * special unless an accessor type (privateOuter) is given. emit pushes the receiver and converted
 * arguments, then picks invokestatic, invokespecial, invokeinterface, a static accessor call or
 * invokevirtual from the modifier flags, and pops an unused result. writeSource renders the call
 * in super, receiver-qualified or owner-qualified form. rewrite replaces the receiver and
 * arguments with their optimized forms in place.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.ArgumentList;
import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.MethodRef2;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class MethodInvocationExpression
     extends JavaExpression
{
     public MethodRef2 method;
     public JavaExpression getInstanceExpression;
     public ArgumentList arguments;
     public boolean special;

     /**
      * When non-null, private methods are reached through static accessors on this type, named by
      * its getAccessorName.
      */
     public ExpressionOptimizer privateOuter;

     public MethodInvocationExpression(byte[] data, int offset, int length,
                                       MethodRef2 method,
                                       JavaExpression getInstanceExpression,
                                       ArgumentList arguments, boolean special,
                                       ExpressionOptimizer privateOuter)
     {
          super(data, offset, length);

          if (method == null)
          {
               throw new NullPointerException("method was null");
          }

          this.method               = method;
          this.getInstanceExpression     = getInstanceExpression;
          this.arguments            = arguments;

          // 2 is the private modifier flag
          if (!special && (method.getModifiers() & 2) != 0 &&
              privateOuter == null)
          {
               // A private method with no accessor type is called directly, so it is moved onto
               // the special (invokespecial) path.
               special = true;
          }

          this.special              = special;
          this.privateOuter         = privateOuter;
     }

     public void writeSource(StringBuffer sb, String indent, boolean want)
     {
          // Only special calls to constructors or non-private methods print as super. A private
          // method that was made special prints through the receiver or owner forms below.
          if (special && (method.isConstructor() ||
                          (method.getModifiers() & 2) == 0))
          {
               if (method.isConstructor())
                    sb.append("super(");
               else
                    sb.append("super." + method.getName() + "(");

               sb.append(formatArguments(arguments) + ")");
          }
          else if (getInstanceExpression != null)
          {
               getInstanceExpression.writeSource(sb, indent, false);

               sb.append("." + method.getName() + "(" +
                         formatArguments(arguments) + ")");
          }
          else
          {
               // With no receiver expression, the call is qualified by the owner type's name.
               sb.append(method.getOwner().getName() + "." +
                         method.getName() + "(" +
                         formatArguments(arguments) + ")");
          }
     }

     /**
      * Joins each argument's source with ", ". arguments must be non-null, because count is read
      * directly. An argument whose writeSource throws anything is shown as <unknown>, so one
      * argument cannot stop the rest of the list.
      */
     public static String formatArguments(ArgumentList arguments)
     {
          StringBuffer sb = new StringBuffer();

          for (int i=0; i<arguments.count; i++)
          {
               if (i > 0)
               {
                    sb.append(", ");
               }

               try
               {
                    arguments.expressions[i].writeSource(sb, "", false);
               }
               catch (Throwable t)
               {
                    sb.append("<unknown>");
               }
          }

          return sb.toString();
     }

     public void emit(CodeGenerator generator, BytecodeWriter code,
                      boolean valueUsed)
          throws CompilationException, IOException
     {
          // 8 is the static modifier flag
          if (getInstanceExpression != null)
          {
               // A receiver is evaluated even for a static method, but its value is requested only
               // when the static flag (8) is clear.
               generator.emit(getInstanceExpression, code,
                              (method.getModifiers() & 8) == 0);
          }

          if (arguments != null)
          {
               for (int i=0; i<arguments.count; i++)
               {
                    generator.emit(arguments.expressions[i], code, true);

                    // Types are compared by reference. When an argument's type differs from the
                    // declared parameter type, a conversion is written right after that argument,
                    // before the next one is pushed.
                    if (arguments.argumentTypes[i] !=
                        method.getParameterTypes()[i])
                    {
                         ArithmeticExpression.writeConversion
                             (code, arguments.argumentTypes[i],
                              method.getParameterTypes()[i]);
                    }
               }
          }

          JavaType[] paramTypes = method.getParameterTypes();
          JavaType returnType = method.getReturnType();

          int parameterSize = 0;

          // Counts the stack slots of the declared parameters: long and double take two slots,
          // every other type one.
          for (int i=0; i<paramTypes.length; i++)
          {
               if (paramTypes[i] == JavaTypes.DOUBLE ||
                   paramTypes[i] == JavaTypes.LONG)
               {
                    parameterSize += 2;
               }
               else
               {
                    parameterSize += 1;
               }
          }

          // The size of the arguments alone, used for interface methods.

          int rawSize = parameterSize;

          // parameterSize ends as the argument slots minus the result slots. Example: (long, int)
          // returning double gives 3 - 2 = 1, while rawSize stays 3.
          if (returnType == JavaTypes.DOUBLE ||
              returnType == JavaTypes.LONG)
          {
               parameterSize -= 2;
          }
          else if (returnType != JavaTypes.VOID)
          {
               parameterSize -= 1;
          }

          if ((method.getModifiers() & 8) != 0)
          {
               if (privateOuter != null)
               {
                    ByteString name
                       = privateOuter.getAccessorName(method);

                    // A static method with an accessor type is called through the accessor named
                    // for it, using the method's own descriptor.
                    code.invokeStatic
                       (privateOuter.getDescriptor(false),
                        name,
                        generator.context.signatures.methodDescriptor
                        (paramTypes, returnType),
                        parameterSize);
               }
               else
               {
                    code.invokeStatic
                       (method.getOwner().getDescriptor(false),
                        method.getName(),
                        generator.context.signatures.methodDescriptor
                        (paramTypes, returnType),
                        parameterSize);
               }
          }
          else if (special)
          {
               code.invokeSpecial
                    (method.getOwner().getDescriptor(false),
                     method.getName(),
                     generator.context.signatures.methodDescriptor
                     (paramTypes, returnType),
                     parameterSize);
          }
          // 0x200 is the interface modifier flag
          else if ((method.getOwner().getModifiers() & 0x200) != 0)
          {
               // The count passed to invokeInterface is rawSize + 1, the argument slots plus the
               // receiver. For the example above it is 4.
               code.invokeInterface
                    (method.getOwner().getDescriptor(false),
                     method.getName(),
                     generator.context.signatures.methodDescriptor
                     (method.getParameterTypes(), method.getReturnType()),
                     rawSize + 1, parameterSize);
          }
          else if (privateOuter != null)
          {
               ByteString name = privateOuter.getAccessorName(method);

               ByteString signature =
                  (ByteString)generator.context.signatures.methodDescriptor
                  (method.getParameterTypes(),
                   method.getReturnType()).clone();

               // The owner's descriptor is inserted at index 1 of a clone of the method
               // descriptor, just after the opening parenthesis, so the receiver becomes the
               // accessor's first parameter. parameterSize + 1 counts that extra slot.
               signature.insert
                  (1, method.getOwner().getDescriptor(true));

               code.invokeStatic
                  (privateOuter.getDescriptor(false),
                   name,
                   signature,
                   parameterSize + 1);
          }
          else
          {
               code.invokeVirtual(method.getOwner().getDescriptor(false),
                                  method.getName(),
                                  generator.context.signatures.methodDescriptor
                                  (method.getParameterTypes(),
                                   method.getReturnType()),
                                  parameterSize);
          }

          // An unused non-void result is dropped: pop2 for long or double, which fill two slots,
          // and pop for any other type.
          if (!valueUsed && returnType != JavaTypes.VOID)
          {
               if (returnType == JavaTypes.DOUBLE ||
                   returnType == JavaTypes.LONG)
               {
                    code.pop2();
               }
               else
               {
                    code.pop();
               }
          }
     }

     public boolean usesVariable(ExpressionFilter filter)
          throws CompilationException
     {
          // The receiver is checked first, and the search stops at the first receiver or argument
          // that uses the variable.
          if (getInstanceExpression  != null &&
              getInstanceExpression.usesVariable(filter))
          {
               return true;
          }

          for (int i=0; i<arguments.count; i++)
          {
               if (arguments.expressions[i].usesVariable(filter))
               {
                    return true;
               }
          }

          return false;
     }

     public JavaExpression rewrite(ExpressionOptimizer optimizer)
          throws CompilationException
     {
          if (getInstanceExpression != null)
          {
               JavaExpression optimized = optimizer.rewrite(getInstanceExpression);

               getInstanceExpression = optimized;
          }

          if (arguments != null)
          {
               for (int i=0; i<arguments.count; i++)
               {
                    JavaExpression expression = arguments.expressions[i];
                    JavaExpression optimized = optimizer.rewrite(expression);

                    // Only entries whose expression changed are written back, so the node keeps
                    // the same ArgumentList object.
                    if (optimized != expression)
                    {
                         arguments.expressions[i] = optimized;
                    }
               }

               return this;
          }

          return this;
     }

     public boolean isSpecial()
     {
          return special;
     }

     public JavaType getType()
          throws CompilationException
     {
          // The expression's type is the called method's return type.
          return method.getReturnType();
     }

     public MethodRef2 getMethod()
     {
          return method;
     }
}
