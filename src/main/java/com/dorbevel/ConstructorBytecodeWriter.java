package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class ConstructorBytecodeWriter extends CodeAttributeWriter
{
  protected Constructor constructor;

  protected void writeCodeBody (BytecodeEmitter out)
    throws IOException
  {
    Class[] params = constructor.getParameterTypes();
    // For example, parameters (int, long) give 3, because long and double each take two slots.
    int stackPtr = 0; // number of stack slots taken by the arguments

    // two slots per parameter plus two more
    out.setMaxLocals (params.length * 2 + 2);

    // load this
    out.loadRef (0);

    // load all parameters
    for (int i = 0; i < params.length; i++)
    {
      // each argument's slot follows the slots taken so far, after this in slot 0
      if (params[i] == Long.TYPE || params[i] == Double.TYPE)
      {
        if (params[i] == Long.TYPE) out.loadLong (stackPtr+1);
        else out.loadDouble (stackPtr+1);
        stackPtr += 2;
      }
      else
      {
        if (params[i] == Float.TYPE) out.loadFloat (stackPtr+1);
        else if (params[i].isPrimitive()) out.loadInt (stackPtr+1);
        else out.loadRef (stackPtr+1);
        stackPtr += 1;
      }
    }

    // The descriptor has a void return, as constructor descriptors require; stackPtr tells
    // invokeSpecial how many argument slots to pop.
    out.invokeSpecial (new ByteString (constructor.getDeclaringClass().getName().replace ('.','/')),
                       BytecodeEmitter.INIT_METHOD,
                       new ByteString (ReflectionCodeUtils.methodDescriptor(params,Void.TYPE)),
                       stackPtr);

    out.returnVoid();
  }

  public ConstructorBytecodeWriter (Constructor setter)
  {
    super();
    constructor = setter;
  }
}
