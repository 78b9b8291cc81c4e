/*
 * Code-attribute writer whose generated code calls Proxy.__getCurrentMethod(i) for each index i
 * below methods.size() and stores each resulting Method in static field METHOD_i of the class
 * being generated, then returns. Only the list's size is used.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.List;

public class MethodRefCodeWriter
    extends CodeAttributeWriter
{
  protected List methods;
  
  protected void writeCodeBody (BytecodeEmitter emitter) throws IOException {
    // store each method looked up by index into the static field METHOD_<index>
    for (int i = 0; i < methods.size (); i++) {
      emitter.pushInt (i);
      emitter.invokeStatic (new ByteString ("com/dorbevel/reflect/Proxy"), new ByteString ("__getCurrentMethod"), new ByteString ("(I)Ljava/lang/reflect/Method;"), 0);
      // The field owner is the class that the emitter's constant pool belongs to, so that class
      // needs matching static Method fields.
      emitter.putStatic (emitter.getPool ().getClassDef ().getName (),
                         new ByteString ("METHOD_" + i),
                         new ByteString ("Ljava/lang/reflect/Method;"),
                         false
      );
    }

    emitter.returnVoid ();
  }
  
  public MethodRefCodeWriter (final List methods) {
    super ();
    this.methods = methods;
  }
}
