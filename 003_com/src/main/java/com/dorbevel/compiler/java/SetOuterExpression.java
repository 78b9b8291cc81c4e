/*
 * Emits the code that stores the outer instance and the captured variables into fields of the
 * class being compiled, reading them from local slots; the node has no source text, no value and
 * uses no variables. Local 1 is stored into the outer-this field of the object on local 0, and
 * then each entry of outerInfo.fieldNames is stored from the following slots.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class SetOuterExpression extends JavaExpression
{
  /**
   * Class whose outer-this and captured-variable fields are written; it also supplies the outer
   * type and the map of field names.
   */
  public ExpressionOptimizer type;
  
  public SetOuterExpression(byte [] data, int offset, int length,
                            ExpressionOptimizer type)
  {
    super(data, offset, length);
    this.type = type;
  }
  
  public boolean usesVariable(ExpressionFilter variable) {return false;}
  
  public void emit(CodeGenerator generator, BytecodeWriter writer, 
                   boolean needsValue)
    throws IOException, CompilationException
  {    
    // needsValue is ignored, since the node's type is void and it leaves nothing on the stack.
    writer.loadLocal(0);
    writer.loadLocal(1);
    writer.putField(this.type.getRef(false),
                    JavaTypes.OUTER_THIS_NAME,
                    this.type.getOuterType().getRef(true),
                    false);
    
    if (this.type.outerInfo.fieldNames != null)
    {
      Iterator i = 
        this.type.outerInfo.fieldNames.entrySet().iterator();
    
      // Slots start at 2 because 0 and 1 hold the receiver and the outer instance, and long and
      // double entries take two slots; e.g. an int, a long and a reference entry read slots 2, 3
      // and 5, in the map's iteration order.
      int stackIndex = 2;
    
      while (i.hasNext())
      {
        Map.Entry val = (Map.Entry) i.next();
        ExpressionFilter filter = (ExpressionFilter) val.getKey();
        ByteString name = (ByteString) val.getValue();
        boolean isDouble = filter.getFieldType() == JavaTypes.LONG_TYPE ||
                           filter.getFieldType() == JavaTypes.DOUBLE_TYPE;
        writer.loadLocal(0);
        GetFieldExpression.emitConstant(writer, filter.getFieldType(), stackIndex++);
        writer.putField(this.type.getRef(false), name, filter.getFieldType().getRef(true),
                        isDouble);
        if (isDouble)
        {
          stackIndex++;
        }
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.dorbevel.compiler.java.JavaExpression#writeSource(java.lang.StringBuffer, java.lang.String, boolean)
   */
  public void writeSource(StringBuffer target, String packageName, boolean token)
  {
  }
  
  public JavaType getType() { return JavaTypes.VOID_TYPE; }
}
