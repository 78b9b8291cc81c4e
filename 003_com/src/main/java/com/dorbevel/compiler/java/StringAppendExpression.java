/*
 * Represents a + b string concatenation of two operands. rewrite folds two literal operands into
 * one StringLiteralExpression. For other operands, emit converts each operand with loadAsString,
 * replaces a null with JavaTypes.EMPTY_STRING and joins the two with String.concat.
 * SetFieldExpression also calls loadAsString, with a null expression, to convert a value already
 * on the stack.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ConstantExpression;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.NumericType;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class StringAppendExpression extends JavaExpression
{
  /* (non-Javadoc)
   * @see com.dorbevel.compiler.java.JavaExpression#writeSource(java.lang.StringBuffer, java.lang.String, boolean)
   */
  public void writeSource(StringBuffer target, String packageName, boolean token)
  {
    // Operands are written with token set, so assignments inside them are parenthesized, while the
    // sum itself gets no parentheses.
    this.first.writeSource(target, packageName, true);
    target.append(" + ");
    this.second.writeSource(target, packageName, true);
  }
  
  /**
   * Method names and descriptors for the String.valueOf overloads and String.concat, encoded with
   * the UTF-8 codec for the constant pool.
   */
  public static final ByteString VALUEOF = JavaTypes.UTF8_CODEC.encode("valueOf");
  public static final ByteString I_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(I)Ljava/lang/String;");
  public static final ByteString Z_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(Z)Ljava/lang/String;");
  public static final ByteString B_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(B)Ljava/lang/String;");
  public static final ByteString S_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(S)Ljava/lang/String;");
  public static final ByteString C_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(C)Ljava/lang/String;");
  public static final ByteString F_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(F)Ljava/lang/String;");
  public static final ByteString J_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(J)Ljava/lang/String;");
  public static final ByteString D_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(D)Ljava/lang/String;");
  
  public static final ByteString OBJECT_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(Ljava/lang/Object;)Ljava/lang/String;");
  public static final ByteString CONCAT = JavaTypes.UTF8_CODEC.encode("concat");
  public static final ByteString STRING_STRING_ENCODED = JavaTypes.UTF8_CODEC.encode("(Ljava/lang/String;)Ljava/lang/String;"); 
  
  /**
   * Left and right operands, evaluated and converted in that order.
   */
  public JavaExpression first, second;
  public int type;

  public StringAppendExpression(ByteString source,
                                JavaExpression first, JavaExpression second)
  {
    super(source);
    this.first = first;
    this.second = second;
    this.type = type;
  }

  public void emit(CodeGenerator generator, BytecodeWriter writer, boolean needsValue)
    throws IOException, CompilationException
  {
    int start;
    
    // String.concat throws on a null, so each converted operand is tested with ifnonnull: a null
    // is popped and replaced by JavaTypes.EMPTY_STRING, and a non-null value branches past that
    // replacement, whose end is patched in once it is written.
    loadAsString(generator, writer, this.first, this.first.getType());
    writer.dup();
    start = writer.emitBranch(199, 0, false); // ifnonnull
    writer.pop();
    writer.emitLdc(JavaTypes.EMPTY_STRING);
    writer.patchBranch(start, (short) (writer.getCodeLength() - start + 1));
    
    loadAsString(generator, writer, this.second, this.second.getType());
    writer.dup();
    start = writer.emitBranch(199, 0, false); // ifnonnull
    writer.pop();
    writer.emitLdc(JavaTypes.EMPTY_STRING);
    writer.patchBranch(start, (short) (writer.getCodeLength() - start + 1));
    
    // The stack now holds first, second, so concat runs on first with second as its argument.
    writer.invokeVirtual(JavaTypes.STRING_CLASS, CONCAT, STRING_STRING_ENCODED, 0);    
  }  
  
  /**
   * Both operands are optimized first, so operands that fold to literals can fold again here, e.g.
   * "a" + "b" becomes one literal; booleans contribute JavaTypes.TRUE_STRING or FALSE_STRING, and
   * a ConstantExpression contributes its getLiteral text.
   */
  public JavaExpression rewrite(ExpressionOptimizer optimizer)
    throws CompilationException
  {
    this.first = optimizer.optimize(this.first);
    this.second = optimizer.optimize(this.second);
    
    if ((this.first instanceof StringLiteralExpression || 
         this.first instanceof ConstantExpression ||
         this.first instanceof BooleanLiteralExpression) &&
        (this.second instanceof StringLiteralExpression ||
         this.second instanceof ConstantExpression ||
         this.second instanceof BooleanLiteralExpression))    
    {
      ByteString firstLiteral = 
        this.first instanceof StringLiteralExpression
          ? ((StringLiteralExpression) this.first).getLiteral() 
          : (this.first instanceof ConstantExpression
              ? ((ConstantExpression) this.first).getLiteral()
              : (((BooleanLiteralExpression) this.first).getLiteral() ? 
                  JavaTypes.TRUE_STRING : JavaTypes.FALSE_STRING));
      
      ByteString secondLiteral = 
        this.second instanceof StringLiteralExpression
          ? ((StringLiteralExpression) this.second).getLiteral() 
          : (this.second instanceof ConstantExpression
              ? ((ConstantExpression) this.second).getLiteral()
              : (((BooleanLiteralExpression) this.second).getLiteral() ? 
                  JavaTypes.TRUE_STRING : JavaTypes.FALSE_STRING));
      
      // The folded literal spans from the first operand's start to the second's end: first at
      // offset 10 with length 5 and second at offset 18 with length 3 give length 18 + 3 - 10 =
      // 11.
      return new StringLiteralExpression(this.first.toByteString().data,
                                         this.first.toByteString().offset,
                                         (this.second.toByteString()).offset +
                                           this.second.toByteString().length -
                                           this.first.toByteString().offset, 
                                         firstLiteral.concat(secondLiteral));
    }
    
    return this;
  }


  /**
   * Emits the expression, if any, and converts the value on the stack to a String.
   */
  public static void loadAsString(CodeGenerator generator, BytecodeWriter writer, 
                                  JavaExpression expression,
                                  JavaType type) 
    throws IOException, CompilationException
  {
    // With a null expression the value is expected to be on the stack already.
    if (expression != null)
    {
      generator.emitExpression(expression, writer, true);
    }

    // A String value is left as it is, null included; every other type goes through the matching
    // String.valueOf overload, and any type that is not a NumericType uses valueOf(Object).
    if (type != JavaTypes.STRING_TYPE)
    {
      ByteString signature;
      
      // The chain below also tests boolean, byte and char; a numeric type matched by none of the
      // tests gets the short descriptor.
      if (type instanceof NumericType)
      {
        if (type == JavaTypes.INT_TYPE)
        {
          signature = I_STRING_ENCODED;
        }
        else if (type == JavaTypes.FLOAT_TYPE)
        {
          signature = F_STRING_ENCODED;
        }
        else if (type == JavaTypes.LONG_TYPE)
        {
          signature = J_STRING_ENCODED;
        }
        else if (type == JavaTypes.DOUBLE_TYPE)
        {
          signature = D_STRING_ENCODED;
        }
        else if (type == JavaTypes.BOOLEAN_TYPE)
        {
          signature = Z_STRING_ENCODED;
        }
        else if (type == JavaTypes.BYTE_TYPE)
        {
          signature = B_STRING_ENCODED;
        }
        else if (type == JavaTypes.CHAR_TYPE)
        {
          signature = C_STRING_ENCODED;
        }
        else
        {
          signature = S_STRING_ENCODED;
        }
      }
      else
      {
        signature = OBJECT_STRING_ENCODED;
      }

      writer.invokeAccessor(JavaTypes.STRING_CLASS, VALUEOF, signature,
              (type == JavaTypes.LONG_TYPE || type == JavaTypes.DOUBLE_TYPE)
                      ? 1 : 0);
    }
  }
  
  /**
   * @see com.dorbevel.compiler.java.JavaExpression#usesVariable(com.dorbevel.ExpressionFilter)
   */
  public boolean usesVariable(ExpressionFilter variable) throws CompilationException
  {
    // True if either operand reads the variable.
    return this.first.usesVariable(variable) || this.second.usesVariable(variable);
  }
  
  public JavaType getType() 
  {
    return JavaTypes.STRING_TYPE;
  }
  
}
