/*
 * Emits the bytecode of one proxy method that forwards each call as handler.invoke(this, METHOD_n,
 * args) and returns the result as the method's return type. METHOD_n is a static Method field of
 * the class being generated, chosen by methodIndex. Exception handlers over the whole call rethrow
 * declared exceptions, RuntimeException and Error, and wrap any other throwable in
 * UndeclaredExceptionTypeException.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Method;

public class ReflectProxyMethodWriter extends CodeAttributeWriter
{
  protected Method method;
  protected int methodIndex;

  protected void writeCodeBody (BytecodeEmitter e) throws IOException
  {
    e.loadRef (0);
    // Upper bound on locals: each parameter takes at most two slots, plus slot 0 for this and room
    // for the caught throwable.
    e.setMaxLocals (method.getParameterTypes ().length * 2 + 6);
    e.getField (new ByteString ("com/dorbevel/reflect/Proxy"), 
                new ByteString ("handler"), 
                new ByteString ("Lcom/dorbevel/reflect/InvocationHandler;"), 
                false);
    e.loadRef (0);

    e.getStatic (e.getPool ().getClassDef ().getName (), 
                 new ByteString ("METHOD_" + methodIndex),
                 new ByteString ("Ljava/lang/reflect/Method;"), 
                 false);

    Class[] argumentTypes = method.getParameterTypes ();
    // A method without parameters passes null rather than an empty array.
    if (argumentTypes.length == 0)
      e.pushNull ();
    else
    {
      e.pushInt (argumentTypes.length);
      e.newArray (BytecodeEmitter.OBJECT_CLASS_NAME);
    }
    
    // Slot 0 holds this, so parameters start at 1, and long and double take two slots; for
    // example, (int, long, String) loads from slots 1, 2 and 4.
    int argCount = 1;
    for (int i = 0; i < argumentTypes.length; i++)
    {
      // dup keeps the array reference on the stack, because arrayStore consumes the array, the
      // index and the value.
      e.dup ();
      e.pushInt (i);
      e.loadAsType (argCount++, argumentTypes [i]);
      if (argumentTypes [i] == long.class ||
          argumentTypes [i] == double.class)
        argCount++;
      e.arrayStore ();
    }
    e.invokeInterface (new ByteString ("com/dorbevel/reflect/InvocationHandler"), 
                       new ByteString ("invoke"), 
                       new ByteString ("(Ljava/lang/Object;" +
                                       "Ljava/lang/reflect/Method;" +
                                       "[Ljava/lang/Object;)" + 
                                       "Ljava/lang/Object;"), 
                       4,
                       2);

    Class returnType = method.getReturnType ();
    
    e.unboxTo (returnType);
    
    if (returnType == void.class)
      e.returnVoid ();
    else if (returnType == int.class)
      e.returnInt ();
    else if (returnType == byte.class)
      e.returnInt ();
    else if (returnType == char.class)
      e.returnInt ();
    else if (returnType == boolean.class)
      e.returnInt ();
    else if (returnType == short.class)
      e.returnInt ();
    else if (returnType == long.class)
      e.returnLong ();
    else if (returnType == double.class)
      e.returnDouble ();
    else if (returnType == float.class)
      e.returnFloat ();
    else
      e.returnRef ();
    // Offset of the last byte of the normal path; each handler covers 0 through this offset and
    // starts at the current offset.
    int lastOffset = e.getCodeOffset () - 1;
    
    Class[] exceptionTypes = method.getExceptionTypes ();
    // The declared types are registered before RuntimeException, Error and the catch-all with a
    // null type, so only throwables outside these reach the wrapping code.
    for (int i = 0; i < exceptionTypes.length; i++)
    {
      // At handler entry the stack holds only the thrown exception, hence depth 1.
      e.setStackDepth (1);
      e.addHandler (new SourceRange (0, lastOffset, e.getCodeOffset (),  
                                     new ByteString (exceptionTypes [i].getName ().replace ('.', '/'))));
      e.athrow ();
    }
    
    e.setStackDepth (1);
    e.addHandler (new SourceRange (0, lastOffset, e.getCodeOffset (),  
                                   new ByteString ("java/lang/RuntimeException")));
    e.athrow ();
    e.setStackDepth (1);
    e.addHandler (new SourceRange (0, lastOffset, e.getCodeOffset (),  
                                   new ByteString ("java/lang/Error")));
    e.athrow ();
    e.setStackDepth (1);
    e.addHandler (new SourceRange (0, lastOffset, e.getCodeOffset (),  
                                   null));
    // The throwable goes into a local because the new object and its dup must sit beneath the
    // constructor arguments: first the class name from getClass().getName(), then the throwable
    // itself.
    e.storeRef (argumentTypes.length + 1);
    e.newObject (new ByteString ("com/dorbevel/reflect/UndeclaredExceptionTypeException"));
    e.dup ();
    e.loadRef (argumentTypes.length + 1);
    e.invokeVirtual (BytecodeEmitter.OBJECT_CLASS_NAME, 
                     new ByteString ("getClass"),
                     new ByteString ("()Ljava/lang/Class;"), -1);
    e.invokeVirtual (BytecodeEmitter.CLASS_CLASS_NAME, 
                     BytecodeEmitter.GET_NAME_METHOD, 
                     BytecodeEmitter.GET_NAME_DESCRIPTOR, -1);
    e.loadRef (argumentTypes.length + 1);
    e.invokeSpecial (new ByteString ("com/dorbevel/reflect/UndeclaredExceptionTypeException"),
                     BytecodeEmitter.INIT_METHOD,
                     new ByteString ("(Ljava/lang/String;" +
                                     "Ljava/lang/Throwable;)V"),
                     2);
    e.athrow ();
  }
  
  public ReflectProxyMethodWriter (Method method, int methodIndex)
  {
    this.method = method;
    this.methodIndex = methodIndex;
  }
}
