/*
 * Writes the body of a class-file Code attribute: a subclass emits instructions through a
 * BytecodeEmitter, then the writer back-patches the stack and local limits and the code length
 * before adding the exception table and an optional LineNumberTable.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.List;

public class CodeAttributeWriter extends NamedEntry
{
  /**
   * Set to the emitter of the latest writeBody call.
   */
  public BytecodeEmitter codeContext;
  
  public CodeAttributeWriter(){
    super(ClassFileCodec.codeName);
  }
  
  /**
   * Hook for subclasses to emit instructions; the default emits none.
   */
  protected void writeBody(BytecodeEmitter output) throws IOException, CompilationException {
  }
  
  public static void writeExceptionTable(ClassFileCodec codec, List table, ExpandingOutputStream output) throws IOException {
    output.writeShort(table.size());
    for(int i = 0; i < table.size(); i++){
      ExceptionHandler handler = (ExceptionHandler)table.get(i);
      output.writeShort(handler.getStartPc());
      output.writeShort(handler.getEndPc());
      output.writeShort(handler.getHandlerPc());
      // A null catch type is written as index 0, which the class-file format reads as catching
      // every exception.
      if(handler.getCatchType() == null){
        output.writeShort(0);
      }else{
        output.writeShort(codec.addClassEntry(handler.getCatchType()));
      }
    }
  }
  
  protected void writeBody(ClassFileCodec codec, ExpandingOutputStream output) throws IOException, CompilationException
  {
    // Reserves four bytes for max_stack and max_locals and four for the code length, since both
    // are known only after the body is emitted.
    int backup = output.getPosition();
    output.writeInt(0);
    
    int integer = output.getPosition();
    output.writeInt(0);
    BytecodeEmitter context = new BytecodeEmitter(output, codec);
    codeContext = context;
    writeBody(context);
    int backup2 = output.getPosition();
    output.setPosition(backup);
    output.writeShort(context.getMaxStack());
    output.writeShort(context.getMaxLocals());
    output.setPosition(backup2);
    output.setPosition(integer);
    // Code length is the bytes written after the length slot, e.g. a slot at 10 and an end at 30
    // give 30 - 14 = 16.
    output.writeInt(backup2 - (integer + 4));
    output.setPosition(backup2);
    
    writeExceptionTable(codec, context.getHandlers(), output);    
    int lineNumberCount = context.getLineNumberCount();
    int attributeCount = 0;
    
    if(lineNumberCount != 0) attributeCount++;
     
    output.writeShort(attributeCount);
    
    if(lineNumberCount != 0){
      if(lineNumberCount != 0){
        output.writeShort(codec.addUtf8(new ByteString("LineNumberTable")));
        // Attribute length counts the two-byte entry count plus four bytes per entry, each entry
        // written below as one int.
        output.writeInt(2 + context.getLineNumberCount() * 4);
        int[] lineNumbers = context.getLineNumbers();
        output.writeShort(lineNumberCount);

        for(int j = 0; j < lineNumberCount; j++){
          output.writeInt(lineNumbers[j]);
        }
      }
    } 
  }
}
