/*
 * Base for generators that write Java source for one reflected method into a ByteString buffer.
 * The constructor captures the method's parameter and exception types; subclasses implement
 * compile, usually starting with writeSignature and then appending a body, and callers read the
 * result through getSourceBytes.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;

public abstract class MethodGenerator
{
  protected ClassMethodBinder owner;
  protected Method method;
  protected ByteString code;
  protected Class[] parameterTypes;
  /**
   * Taken from the method at construction; a subclass may assign its own array before writing the
   * signature.
   */
  protected Class[] exceptionTypes;

  public ByteString getSourceBytes()
  {
    return this.code;
  }

  public abstract void compile()
    throws CompilationException;

  public void writeSignature(boolean synchronizedMethod)
  {
    // Produces e.g. "\npublic synchronized int add(int argument0, int argument1) throws
    // java.io.IOException" with no opening brace, leaving the body to the caller.
    this.code.append6(new StringBuffer().append("\npublic ").append(synchronizedMethod ? "synchronized " : "").toString());
    this.code.append6(ReflectionCodeUtils.typeName(this.method.getReturnType(), 0));
    this.code.append4(' ');
    this.code.append6(getMethodName());
    this.code.append4('(');
    for (int i = 0; i < this.parameterTypes.length; i++) {
      if (i > 0) {
        this.code.append6(", ");
      }
      this.code.append6(ReflectionCodeUtils.typeName(this.parameterTypes[i], 0));
      this.code.append6(" argument");
      this.code.append2(i);
    }
    // The throws clause is omitted entirely when there are no exception types.
    if (this.exceptionTypes.length > 0) {
      this.code.append6(") throws ");
      for (int i = 0; i < this.exceptionTypes.length; i++) {
        if (i > 0) {
          this.code.append6(", ");
        }
        this.code.append6(this.exceptionTypes[i].getName());
      }
    } else {
      this.code.append6(")");
    }
  }

  public String getMethodName() {
    return this.method.getName();
  }

  public void checkException(Class exceptionClass)
    throws CompilationException
  {
    // Passes when any declared exception is the given class or a supertype of it, so declaring
    // Exception satisfies a check for IOException; otherwise compilation fails.
    Class[] declared = this.method.getExceptionTypes();
    if (declared != null)
    {
      for (int i = 0; i < declared.length; i++) {
        if (declared[i].isAssignableFrom(exceptionClass))
          return;
      }
    }
    throw new CompilationException(new StringBuffer().append("Method ").append(this.method).append(" must throw ").append(ReflectionCodeUtils.typeName(exceptionClass, 0)).toString());
  }

  private final void initFields()
  {
    // Each generator gets its own buffer before any other field is set.
    this.code = new ByteString(1000);
  }

  public MethodGenerator(ClassMethodBinder owner, Method method)
  {
    initFields();
    this.owner = owner;
    this.method = method;
    this.parameterTypes = method.getParameterTypes();
    this.exceptionTypes = method.getExceptionTypes();
  }
}
