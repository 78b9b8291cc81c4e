/*
 * Emits a method body that loads its own receiver and arguments, calls the described method with
 * them and returns its result, with any receiver in slot 0 and the arguments after it.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.GetFieldExpression;
import com.dorbevel.compiler.java.ReturnStatement;

import java.io.IOException;

public class MethodBodyWriter extends CodeAttributeWriter
{
  SourceClass owner;
  CompileExpression method;
  
  public MethodBodyWriter(SourceClass owner, CompileExpression method){
    this.owner = owner;
    this.method = method;
  }
  
  public void writeBody(BytecodeEmitter output) throws IOException, CompilationException {
    // argumentSlots counts slots used by parameters only; long and double take two each.
    int argumentSlots = 0;
    int maxLocals;
    // 8: static; instance methods push the receiver first
    if((method.getDimensions() & 8) == 0){
      // The receiver is local 0, so arguments start at slot 1 for instance methods and at slot 0
      // for static ones.
      output.aload(argumentSlots);
    }
    for(int i = 0; i < method.getParameterTypes().length; i++){
      CompileType type = method.getParameterTypes()[i];
      GetFieldExpression.loadLocal(output,type,argumentSlots + ((method.getDimensions() & 8) == 0 ? 1 : 0));
      argumentSlots += (type == PrimitiveTypes.longType || type == PrimitiveTypes.doubleType)?2:1;
    }
    maxLocals = argumentSlots;

    // maxLocals drops by the return value's slot size: for (int, long) returning int,
    // argumentSlots ends at 3 and maxLocals at 2.
    CompileType returnType = method.evaluateType();
    if(returnType != PrimitiveTypes.voidType){
      if(returnType == PrimitiveTypes.longType || returnType == PrimitiveTypes.doubleType){
        maxLocals -= 2;
      }else{
        maxLocals -= 1;
      }
    }
    if((method.getDimensions() & 8) == 0){
      // Instance calls add one local for the receiver, raising the emitter's limit only when it is
      // lower.
      if(output.getMaxLocals() < maxLocals + 1){
        output.setMaxLocals(maxLocals + 1);
      }
      // 0x200: the declaring type is an interface
      if((method.getType().getDimensions() & 0x200) != 0){
        // invokeInterface also receives the argument slot count; every call takes a descriptor
        // built from the parameter and return types.
        output.invokeInterface(
          method.getType().toByteString(false),
          method.getSignature(),
          owner.getUnit().owner.descriptors.methodDescriptor(method.getParameterTypes(), method.evaluateType()),
          argumentSlots, maxLocals);
      }else{
        output.invokeVirtual(
          method.getType().toByteString(false),
          method.getSignature(),
          owner.getUnit().owner.descriptors.methodDescriptor(method.getParameterTypes(), method.evaluateType()),
          maxLocals);
      }
    }else{
      if(output.getMaxLocals() < maxLocals){
        output.setMaxLocals(maxLocals);
      }
      output.invokeStatic(
        method.getType().toByteString(false),
        method.getSignature(),
        owner.getUnit().owner.descriptors.methodDescriptor(method.getParameterTypes(), method.evaluateType()),
        maxLocals);
    }
    // The return instruction matches the method's result type.
    ReturnStatement.emitReturn(output, method.evaluateType());
  }
}
