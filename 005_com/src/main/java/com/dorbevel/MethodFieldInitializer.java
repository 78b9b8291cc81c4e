/*
 * Emits code that fills one static Method field per list entry. For entry i, it pushes i, calls
 * the proxy class's static __getCurrentMethod, and stores the result in METHOD_i of the class
 * being built.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.List;

public
class MethodFieldInitializer
  extends CodeAttributeWriter
{
  protected List methods;

  public MethodFieldInitializer( List methods )
  {
    this.methods = methods;
  }

  protected
  void
    emitBody (CodeEmitter emitter)
      throws IOException
  {
    // Fields are numbered by list position. A list of two methods fills METHOD_0 and METHOD_1, and
    // an empty list emits only the return.
    for (int i = 0; i < methods.size(); i++)
    {
      // load constant
      emitter.pushInt (i);

      // call Proxy.__getCurrentMethod
      emitter.invokeStatic (
        new ByteString ("com/dorbevel/reflect/Proxy"),
        new ByteString ("__getCurrentMethod"),
        new ByteString ("(I)Ljava/lang/reflect/Method;"),
        0);
      // store into static field METHOD_<i>
      emitter.putStaticField (
        emitter.getConstantPool ().getClassInfo ().getName (),
        new ByteString ("METHOD_" + i),
        new ByteString ("Ljava/lang/reflect/Method;"), false);
    }
    // Ends the body with a void return.
    emitter.returnVoid ();
  }
}
