/*
 * Generates the bytecode body of a constructor that pushes this and every argument of the given
 * reflected constructor, passes them to that constructor through invokespecial, then returns.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class ConstructorMethod extends CodeAttributeWriter
{
  protected Constructor constructor;

  public ConstructorMethod(Constructor constructor)
  {
    this.constructor = constructor;
  }

  protected void emitBody(CodeEmitter emitter)
    throws IOException
  {
    Class[] parameters = constructor.getParameterTypes();
    int stackSize = 0;

    // Two slots per parameter covers the widest case where every argument is long or double, plus
    // this and one spare.
    emitter.setMaxLocals((parameters.length * 2) + 2);
    emitter.loadReference(0);

    // stackSize counts argument slots used so far; for (int, long) the int loads slot 1, the long
    // raises stackSize to 3 and loads slot 2, and 3 is passed as the argument size.
    for (int i = 0; i < parameters.length; i++)
    {
      if ((parameters[i] == Long.TYPE) || (parameters[i] == Double.TYPE))
      {
        stackSize += 2;
        if (parameters[i] == Long.TYPE) emitter.loadLong(stackSize - 1);
        else emitter.loadDouble(stackSize - 1);
      }
      else
      {
        stackSize++;
        if (parameters[i] == Float.TYPE) emitter.loadFloat(stackSize);
        else if (parameters[i].isPrimitive()) emitter.loadInt(stackSize);
        else emitter.loadReference(stackSize);
      }
    }

    emitter.invokeSpecial(
                          new ByteString(constructor.getDeclaringClass().getName().replace('.', '/')),
                          CodeEmitter.CONSTRUCTOR_NAME,
                          new ByteString(MethodSignatures.methodDescriptor(parameters, void.class)),
                          stackSize);
    emitter.returnVoid();
  }
}
