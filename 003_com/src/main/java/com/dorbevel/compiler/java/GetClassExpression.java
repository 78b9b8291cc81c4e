/*
 * Compiles a class literal such as T.class through a Class field varName cached on enclosingType.
 * emit loads that field; when it is null, it passes the type's name to the enclosing type's static
 * class$(String), stores the result in the field, and leaves it on the stack. Both paths meet at
 * the end with one Class reference on the stack. getType reports returnType, and usesVariable is
 * always false.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.JavaType;
import com.dorbevel.ArrayType;
import com.dorbevel.NameAndType;
import com.dorbevel.bytecode.ClassFormatException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class GetClassExpression extends JavaExpression
{
  public JavaType type;
  public JavaType enclosingType;
  public JavaType returnType;
  public ByteString varName;

  public void writeSource(StringBuffer buffer, String indent, boolean flag)
  {
    buffer.append(this.type.getName());
    buffer.append(".class");
  }

  public GetClassExpression(byte[] data, int offset, int length, JavaType type, JavaType returnType, ByteString varName, JavaType enclosingType)
  {
    super(data, offset, length);
    this.type = type;
    this.returnType = returnType;
    this.varName = varName;
    this.enclosingType = enclosingType;
  }

  public void emit(CodeGenerator generator, BytecodeWriter writer, boolean keepResult) throws IOException
  {
    // Nothing is emitted when the value is discarded.
    if (!keepResult) return;
    ByteString ownerName = this.enclosingType.getEncodedName(false);
    try
    {
      // A malformed owner name is only printed, and emission continues with the same name.
      NameAndType.checkEncodedName(ownerName);
    } catch(ClassFormatException e) {
        System.out.println("Bad encoded name for: " + this.enclosingType.getName());
    }
    // load the cached class from the static field; on null resolve it through class$ and store it
    try {
        writer.emitGetStatic(ownerName, this.varName, new ByteString("Ljava/lang/Class;"), false);
    } catch(IllegalArgumentException e) {
        // Rethrown with the owner and field name appended, so the failing reference can be
        // identified.
        throw new IllegalArgumentException(e.getMessage() + " (" + ownerName + ", " + this.varName +")");
    }
    writer.emitDup();
    // The branch is JVM opcode 199, ifnonnull: a cached Class skips the lookup, keeping the
    // duplicated copy as the result, while on null the copy is popped and the lookup runs.
    int jumpPosition = writer.emitJump(199, 0, false);
    writer.emitPop();

    // Array types pass their encoded name with '/' turned into '.'; other types pass their plain
    // name.
    if ((this.type instanceof ArrayType)) {
      ByteString arrayName = (ByteString)this.type.getEncodedName(false).clone();

      writer.emitLoadConstant(arrayName.replace('/', '.'));
    }
    else {
      writer.emitLoadConstant(this.type.getName());
    }

    writer.emitInvokeStatic(this.enclosingType.getEncodedName(false), new ByteString("class$"), new ByteString("(Ljava/lang/String;)Ljava/lang/Class;"), 0);

    // One copy is stored into the cache field and the other remains as the expression's value.
    writer.emitDup();

    writer.emitPutStatic(this.enclosingType.getEncodedName(false), this.varName, new ByteString("Ljava/lang/Class;"), false);

    // The skip jump from the null test is patched to land here, after the store.
    writer.patchOffset(jumpPosition, (short)(writer.getPosition() - jumpPosition + 1));
  }

  public boolean usesVariable(ExpressionFilter filter) {
    return false;
  }

  public JavaType getType() {
    return this.returnType;
  }
}
