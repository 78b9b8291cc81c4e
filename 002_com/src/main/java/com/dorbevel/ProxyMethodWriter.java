/*
 * Generates the bytecode body of one proxy method. The body forwards the call to the proxy's
 * handler as invoke(this, METHOD_n, args), then converts the result to the method's return type.
 * Exception handlers over the whole call rethrow declared exceptions, RuntimeException and Error
 * unchanged. Any other throwable is wrapped in UndeclaredExceptionTypeException together with its
 * class name.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Method;

public class ProxyMethodWriter extends CodeAttributeWriter
{
  protected Method method;
  protected int methodIndex;

  public ProxyMethodWriter(Method _method, int _methodIndex)
  {
    method = _method;
    methodIndex = _methodIndex;
  }

  protected void writeBody(BytecodeEmitter emitter)
    throws IOException
  {
    // Receiver for the handler field read.
    emitter.aload(0); //this

    // Allows up to two slots for each parameter, plus this, the exception slot and some spare
    // slots.
    emitter.setMaxLocals(method.getParameterTypes().length*2 + 6);

    // Leaves this.handler on the stack as the interface call's receiver.
    emitter.getField(new ByteString("com/dorbevel/reflect/Proxy"), new ByteString("handler"),
            new ByteString("Lcom/dorbevel/reflect/InvocationHandler;"), false);   //this.handler

    // Loads this again as invoke's first argument.
    emitter.aload(0); // this
    // Reads the static field METHOD_<methodIndex> of the class being generated, named through the
    // constant pool's class info.
    emitter.getStatic(emitter.getConstantPool().getClassInfo().getAttributeName(), new ByteString("METHOD_" + methodIndex),
            new ByteString("Ljava/lang/reflect/Method;"), false); //method to invoke
    Class[] types = method.getParameterTypes();
    // A method with no parameters passes null rather than an empty array.
    if(types.length == 0)
      emitter.pushNull();
    else
    {
      emitter.pushInt(types.length);
      emitter.newReferenceArray(BytecodeEmitter.OBJECT_CLASS);
    }
    // Parameters start at local slot 1, and long and double take two slots each. Example: (int,
    // long, Object) loads from slots 1, 2 and 4.
    int loadStart = 1;
    for(int loop = 0; loop < types.length; loop++)
    {
      // dup, index and boxed value are consumed by aastore, which leaves the array on the stack
      // for the next element.
      emitter.dup();
      emitter.pushInt(loop); //the index
      emitter.boxLoad(loadStart++, types[loop]);
      if(types[loop] == long.class || types[loop] == double.class)
        loadStart++;
      emitter.aastore();
    }
    // 4 is the number of argument slots, counting the receiver plus the three invoke arguments.
    emitter.invokeInterface(new ByteString("com/dorbevel/reflect/InvocationHandler"), new ByteString("invoke"),
                                     new ByteString("(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;"), 4, 2);

    Class returnType = method.getReturnType();
    // Converts the returned Object to the return type. byte, char, boolean and short travel as JVM
    // ints, so they share ireturn.
    emitter.unbox(returnType);
    if(returnType == void.class)
      emitter.returnVoid();
    else if(returnType == int.class)
      emitter.ireturn();
    else if(returnType == byte.class)
      emitter.ireturn();
    else if(returnType == char.class)
      emitter.ireturn();
    else if(returnType == boolean.class)
      emitter.ireturn();
    else if(returnType == short.class)
      emitter.ireturn();
    else if(returnType == long.class)
      emitter.lreturn();
    else if(returnType == double.class)
      emitter.dreturn();
    else if(returnType == float.class)
      emitter.freturn();
    else
      emitter.areturn();

    // The handlers' protected range runs from offset 0 up to the final return instruction.
    int stopHandlers = emitter.getCodeLength() - 1;

    Class[] exceptions = method.getExceptionTypes();
    for(int loop = 0; loop < exceptions.length; loop++)
    {
      // Each handler is entered with only the thrown exception on the stack.
      emitter.setStackDepth(1);

      emitter.addHandler(new ExceptionHandler(
              0,
              stopHandlers,
              emitter.getCodeLength(),
              new ByteString(exceptions[loop].getName().replace('.', '/'))));
      // Declared exception types are rethrown unchanged.
      emitter.athrow();
    }

    emitter.setStackDepth(1);

    emitter.addHandler(new ExceptionHandler(
            0,
            stopHandlers,
            emitter.getCodeLength(),
            new ByteString("java/lang/RuntimeException"))); //the runtime exceptions are always ok

    emitter.athrow();

    emitter.setStackDepth(1);

    emitter.addHandler(new ExceptionHandler(
            0,
            stopHandlers,
            emitter.getCodeLength(),
            new ByteString("java/lang/Error"))); //as are errors

    emitter.athrow();

    emitter.setStackDepth(1);

    // any other exception is wrapped in an UndeclaredExceptionTypeException
    emitter.addHandler(new ExceptionHandler(
            0,
            stopHandlers,
            emitter.getCodeLength(),
            null));

    // The exception is kept in a local because it is needed twice, once for its class name and
    // once as the cause.
    emitter.astore(types.length + 1); // store the exception

    // Builds the wrapper as new, dup, class name via getClass().getName(), then the cause, then
    // the (String, Throwable) constructor.
    emitter.newObject(new ByteString("com/dorbevel/reflect/UndeclaredExceptionTypeException"));
    emitter.dup();
    emitter.aload(types.length + 1);
    emitter.invokeVirtual(BytecodeEmitter.OBJECT_CLASS,
            new ByteString("getClass"), new ByteString("()Ljava/lang/Class;"), -1);
    emitter.invokeVirtual(BytecodeEmitter.CLASS_TYPE,
            BytecodeEmitter.GET_NAME_METHOD, BytecodeEmitter.STRING_RETURN_DESC, -1);
    emitter.aload(types.length + 1); //the inner exception

// finally create it
    emitter.invokeSpecial(new ByteString("com/dorbevel/reflect/UndeclaredExceptionTypeException"),
            BytecodeEmitter.CONSTRUCTOR_NAME, new ByteString("(Ljava/lang/String;Ljava/lang/Throwable;)V"), 2);
    emitter.athrow();
  }
}
