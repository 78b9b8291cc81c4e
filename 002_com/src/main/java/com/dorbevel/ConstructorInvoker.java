/*
 * Generates a method body that loads this and each of its own parameters in order, calls the given
 * reflected constructor with invokespecial, and returns void.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class ConstructorInvoker
  extends CodeAttributeWriter
{
  protected Constructor constructor;

  public ConstructorInvoker(Constructor constructor)
  {
    this.constructor=constructor;
  }

  protected void writeBody(BytecodeEmitter em)
    throws IOException
  {
    Class[] parameterTypes=constructor.getParameterTypes();

    // Reserves two slots per parameter plus two, which is enough even if every parameter is a long
    // or double. Three parameters give 8 locals.
    em.setMaxLocals(parameterTypes.length*2+2);

    em.aload(0); // Push this
    int size=0;

    for(int j=0;j<parameterTypes.length;j++)
    {
      // Push Parameters, each from the slot after those taken so far, with the load of its kind
      if(parameterTypes[j]==Long.TYPE) em.lload(size+1);
      else if(parameterTypes[j]==Double.TYPE) em.dload(size+1);
      else if(parameterTypes[j]==Float.TYPE) em.fload(size+1);
      else if(parameterTypes[j].isPrimitive()) em.iload(size+1);
      else em.aload(size+1);

      // Longs and doubles take two local slots, so size counts the slots used so far. For (int,
      // long, String) the loads come from slots 1, 2 and 4, and size ends at 4.
      if((parameterTypes[j]==Long.TYPE)||
	 (parameterTypes[j]==Double.TYPE))
        size+=2;
      else
        size++;
    }

    // The dotted class name becomes the slash form, so a.b.C becomes a/b/C. size is passed as the
    // argument slot count.
    em.invokeSpecial(new ByteString(constructor.getDeclaringClass().getName().replace('.','/')),
		     BytecodeEmitter.CONSTRUCTOR_NAME,
		     new ByteString(TypeHelper.methodDescriptor(parameterTypes,
								Void.TYPE)),
		     size);
    em.returnVoid();
  }
}
