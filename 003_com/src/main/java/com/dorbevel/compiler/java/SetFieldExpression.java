/*
 * Represents an assignment or compound assignment to a field or to a captured local variable slot,
 * and turns it back into Java source or into bytecode. createSetExpression builds it from a
 * GetFieldExpression by copying that read's source span, receiver and field, and rewrite optimizes
 * the receiver and the value. generate then takes one of three paths: a local slot for a
 * CapturedField, getstatic/putstatic for a static field, and getfield/putfield on the receiver
 * otherwise. When an optimizer is passed, accessor methods stand in for the direct field
 * instructions. operatorType 0 means plain assignment, and for a compound operator with pre set
 * the result left on the stack is the value before the update.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CapturedField;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ConstantExpression2;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.NumericType;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Modifier;

public class SetFieldExpression extends JavaExpression
{

  /* (non-Javadoc)
   * @see com.dorbevel.compiler.java.JavaExpression#writeSource(java.lang.StringBuffer, java.lang.String, boolean)
   */
  public void writeSource(StringBuffer target, String packageName, boolean token)
  {
    // When token is set the whole assignment is wrapped in parentheses so it can sit inside a
    // larger expression.
    if (token)
    {
      target.append("(");
    }
    
    // A CapturedField is printed by its bare name, with no owner or receiver.
    if (this.field instanceof CapturedField)
    {
      // The ++/-- form is used only when the value is the very JavaTypes.ONE instance, since the
      // test compares identity; operatorType 1 gives ++ and any other nonzero type gives --, and
      // every other value prints as name, operator and value, e.g. x += 2.
      if (this.operatorType != 0 && this.valueExpression == JavaTypes.ONE) 
      {
        // With pre set the operator follows the name, as in x++, which matches generate, where pre
        // makes the result the value before the update.
        if (pre) 
        {
          target.append(field.getName().toString());
          target.append(operatorType == 1 ? "++" : "--");
        } 
        else
        {
          target.append(operatorType == 1 ? "++" : "--");
          target.append(field.getName().toString());
        }
      }
      else
      {
        target.append(this.field.getName().toString());
        appendAssignOperator(target, this.operatorType);
        this.valueExpression.writeSource(target, packageName, false);
      }
      
      if (token)
      {
        target.append(")");
      }

      // Returns here after closing its own parenthesis, because falling through would print the
      // assignment a second time through the branches below.
      return;
    }
    // Without a receiver expression the field is qualified by its owner's name, e.g. Counter.total
    // = 0.
    if (this.previous == null)
    {
      if (this.operatorType != 0 && this.valueExpression == JavaTypes.ONE) 
      {
        if (pre) 
        {
          target.append(this.field.getOwner().getName());
          target.append(".");
          target.append(this.field.getName());
          target.append(operatorType == 1  ? "++" : "--");
        } 
        else
        {
          target.append(operatorType == 1  ? "++" : "--");
          target.append(this.field.getOwner().getName());
          target.append(".");
          target.append(this.field.getName());
        }
      }
      else
      {
        target.append(this.field.getOwner().getName());
        target.append(".");
        target.append(this.field.getName());
        appendAssignOperator(target, this.operatorType);
        this.valueExpression.writeSource(target, packageName, false);
      }
    }
    else 
    {
      // With a receiver, the receiver's source is written first; this path has no ++/-- form, so
      // every compound update prints in the operator= form.
      this.previous.writeSource(target, packageName, false);
      target.append(".");
      target.append(this.field.getName());
      appendAssignOperator(target, this.operatorType);
      this.valueExpression.writeSource(target, packageName, false);
    }
    
    if (token)
    {
      target.append(")");
    }
  }
  
  
  /**
   * For compound operators, set when the expression's value is the field's value before the update
   * (printed as x++); otherwise the updated value is produced.
   */
  public boolean pre;
  /**
   * Receiver expression; null when the field is written without one.
   */
  public JavaExpression previous;
  public JavaExpression valueExpression;
  public ExpressionFilter field;
  /**
   * 0 for plain assignment; other values are operator codes shared with
   * ArithmeticExpression.writeOperator and appendAssignOperator.
   */
  public int operatorType;

  public void setOperatorType(int operatorType)
  {
    this.operatorType = operatorType;
  }
  
  /**
   * Stores the top of the stack into local slot slot, picking the store instruction from the type;
   * int, short, char, byte and boolean share the int store, and any type not listed, such as a
   * reference, uses the reference store.
   */
  public static void emitStore(BytecodeWriter writer, JavaType type, int slot)
    throws IOException
  {
    if (type == JavaTypes.INT_TYPE ||
        type == JavaTypes.SHORT_TYPE ||
        type == JavaTypes.CHAR_TYPE ||
        type == JavaTypes.BYTE_TYPE ||
        type == JavaTypes.BOOLEAN_TYPE)
    {
      writer.storeInt(slot);
    }
    else if (type == JavaTypes.FLOAT_TYPE)
    {
      writer.storeFloat(slot);
    }
    else if (type == JavaTypes.LONG_TYPE)
    {
      writer.storeDouble(slot);
    }
    else if (type == JavaTypes.DOUBLE_TYPE)
    {
      writer.storeLong(slot);
    }
    else
    {
      writer.storeRef(slot);
    }
  }
  
  /**
   * Each construction with a CapturedField target increments its useCount, so a write is counted
   * like any other use of that captured variable.
   */
  public SetFieldExpression(byte [] data, int offset, int length,
                            JavaExpression previous,
                            ExpressionFilter field,
                            JavaExpression valueExpression)
  {
    super(data, offset, length);
    this.previous = previous;
    this.field = field;
    this.valueExpression = valueExpression;
    
    if (field instanceof CapturedField)
    {
      ((CapturedField) field).useCount++;
    }
  }
  
  /**
   * Passes no optimizer, so generate writes direct field instructions instead of accessor calls.
   */
  public void emit(CodeGenerator generator, BytecodeWriter writer, 
                   boolean needsValue)
    throws IOException, CompilationException
  {
    generate(generator, writer, needsValue, null, null);
  }
  
  /**
   * fieldAmt is the number of stack slots the field's value takes, 2 for long and double and 1
   * otherwise, and chooses between dup and dup2 below.
   */
  public void generate(CodeGenerator generator, 
                       BytecodeWriter writer, 
                       boolean needsValue,
                       ExpressionOptimizer optimizer,
                       ByteString optimized)
    throws IOException, CompilationException
  {
    JavaType fieldType = this.field.getFieldType();
    int fieldAmt = (fieldType == JavaTypes.LONG_TYPE ||
                   fieldType == JavaTypes.DOUBLE_TYPE) ? 2 : 1;
    
    JavaType valueType = 
      this.valueExpression.getType();
    
    if (this.field instanceof CapturedField)
    {
      int slotIdx = ((CapturedField) this.field).getIndex();
      
      // Compound operators first put the slot's current value on the stack, through
      // GetFieldExpression.emitConstant with the slot index, and the value expression and operator
      // are then applied to it.
      if (this.operatorType != 0)
      {
        /* small int constants are added in place with iinc */
        if (this.field.getFieldType() == JavaTypes.INT_TYPE &&
            (this.operatorType == 2 || 
             this.operatorType == 1) &&
            this.valueExpression instanceof ConstantExpression2)
        {
          // iinc takes a signed byte increment, hence the -128..127 range; e.g. x += 5 on an int
          // in slot 3 becomes iinc 3 5, x -= 5 becomes iinc 3 -5, and x += 200 falls through to
          // the general load, operate and store.
          int value = 
            ((ConstantExpression2) this.valueExpression).getValue();
          
          /* right range? */
          if (value < 128 && value >= -128)
          {          
            // iinc leaves nothing on the stack, so a wanted result is loaded from the slot
            // separately: before the increment when pre asks for the old value, and after it
            // otherwise.
            if (needsValue && pre)
            {
              GetFieldExpression.emitConstant(writer, this.field.getFieldType(), 
                                              slotIdx);    
            }
            
            writer.iinc((short) slotIdx,
                        this.operatorType == 1 
                          ? value : -value);

            if (needsValue && !pre)
            {
              GetFieldExpression.emitConstant(writer, this.field.getFieldType(), 
                                              slotIdx);    
            }
            // Returns early because iinc has already stored the result, and the general path below
            // would apply the update a second time.
            return;
          }
        }
        
        // General compound path: the current value is loaded, and if the old value is the result
        // it is duplicated now so that one copy survives the store.
        GetFieldExpression.emitConstant(writer, this.field.getFieldType(), slotIdx);        

        if (needsValue && pre)
        {
          if (fieldAmt == 2)
          {
            writer.dup2();
          }
          else
          {
            writer.dup();
          }
        }
      }

      // The value is always pushed; a plain assignment stores it as it is, and a compound one uses
      // it as the right operand.
      generator.emitExpression(this.valueExpression, writer, true);
      
      // A numeric value of another type is converted before the operator or store, except for
      // operator 26 (printed as +=) on a non-numeric field, where the String path below converts
      // it; operator types 31, 32 and 33 convert to int instead of the field type. E.g. an int
      // value assigned to a long field is widened to long here.
      if (fieldType != valueType &&
          valueType instanceof NumericType &&
          (this.operatorType != 26 ||
              fieldType instanceof NumericType)) 
      {
        if (this.operatorType == 32 ||
            this.operatorType == 31 ||
            this.operatorType == 33) {
          ArithmeticExpression.writeConversion(writer, valueType, JavaTypes.INT_TYPE);           
        }
        else
        {
          ArithmeticExpression.writeConversion(writer, valueType, fieldType);
        }
      }
      
      if (this.operatorType != 0)
      {
        // Operator 26 on a String field appends: loadAsString with a null expression converts the
        // value already on the stack, and String.concat(String) joins it to the old value; every
        // other operator goes to ArithmeticExpression.writeOperator with the field type.
        if (this.operatorType == 26 && fieldType == JavaTypes.STRING_TYPE)
        {
          StringAppendExpression.loadAsString(generator, writer, null, valueType);
          writer.invokeVirtual(JavaTypes.STRING_CLASS, 
                               StringAppendExpression.CONCAT, 
                               StringAppendExpression.STRING_STRING_ENCODED, 
                               0);
        }
        else 
        {
          ArithmeticExpression.writeOperator(writer, this.field.getFieldType(),
                                             this.operatorType);
        }
      }
      
      // For a plain assignment or a non-pre compound update, the new value is duplicated so that
      // one copy remains after the store consumes the other.
      if (needsValue && (!pre || this.operatorType == 0))
      {
            if (fieldAmt == 2) 
            {
              writer.dup2();
            } 
            else 
            {
              writer.dup();
            }
      }
      
      emitStore(writer, fieldType, slotIdx);
    }
    else
    {
      JavaType type = 
        this.field.getFieldType();
      
      // Static field: the access itself needs no receiver on the stack.
      if ((this.field.getModifiers() & Modifier.STATIC) != 0)
      {
        // A receiver expression is still evaluated for its side effects, but its value is not
        // requested.
        if (this.previous != null)
        {
          generator.emitExpression(this.previous, writer, false);
        }
        
        if (this.operatorType != 0)
        {
          // With an optimizer the field is read through the accessor that accessorFor returns with
          // false, and written later through the one it returns with true, and the last argument
          // differs for two-slot types; without one, getstatic and putstatic are emitted on the
          // owner.
          if (optimizer != null)
          {
            writer.invokeAccessor(optimizer.getRef(false),
                                  optimized,
                                  optimizer.accessorFor(field, false), 
                                  type != JavaTypes.DOUBLE_TYPE && type != JavaTypes.LONG_TYPE ? 
                                    -1 
                                    : -2);
          }
          else
          {
            writer.getStatic(this.field.getOwner().getRef(false),
                             this.field.getName(), 
                             type.getRef(true),
                             type == JavaTypes.DOUBLE_TYPE || type == JavaTypes.LONG_TYPE);
          }
        }
        
        // Keeps a copy of the old value below the computation when pre makes it the result.
        if (needsValue && this.pre)
        {
          if (fieldAmt ==  2) 
          {
            writer.dup2();
          } 
          else 
          {
            writer.dup();
          }
        }
      
        generator.emitExpression(this.valueExpression, writer, true);

        if (fieldType != valueType &&
            valueType instanceof NumericType &&
            (this.operatorType != 26 ||
                fieldType instanceof NumericType)) 
        {
          if (this.operatorType == 32 ||
              this.operatorType == 31 ||
              this.operatorType == 33) {
            ArithmeticExpression.writeConversion(writer, valueType, JavaTypes.INT_TYPE);           
          }
          else
          {
            ArithmeticExpression.writeConversion(writer, valueType, fieldType);
          }
        }

        if (this.operatorType != 0)
        {
          if (this.operatorType == 26 && fieldType == JavaTypes.STRING_TYPE)
          {
            StringAppendExpression.loadAsString(generator, writer, null, valueType);
            writer.invokeVirtual(JavaTypes.STRING_CLASS, 
                                 StringAppendExpression.CONCAT, 
                                 StringAppendExpression.STRING_STRING_ENCODED, 
                                 0);
          }
          else 
          {
            ArithmeticExpression.writeOperator(writer, this.field.getFieldType(),
                                               this.operatorType);
          }
        }

        // Otherwise the new value is duplicated before putstatic or the accessor consumes one
        // copy.
        if (needsValue && !this.pre)
        {
          if (fieldAmt ==  2) 
          {
            writer.dup2();
          } 
          else
          {
            writer.dup();
          }
        }

        if (optimizer != null)
        {
          writer.invokeAccessor(optimizer.getRef(false),
                                optimized,
                                optimizer.accessorFor(field, true), 
                                type != JavaTypes.DOUBLE_TYPE && type != JavaTypes.LONG_TYPE ? 
                                   1 
                                   : 2);
        }
        else
        {
          writer.putStatic(this.field.getOwner().getRef(false),
                           this.field.getName(), type.getRef(true),
                           type == JavaTypes.DOUBLE_TYPE || type == JavaTypes.LONG_TYPE);
        }
      }
      else
      {
        // Instance field: the modifier test is always true in this branch, so the receiver's value
        // is kept for the later putfield.
        generator.emitExpression(this.previous, writer, 
                                 (this.field.getModifiers() & Modifier.STATIC) == 0);
        if (this.operatorType != 0)
        {
          // The receiver is duplicated so the read consumes one copy and the write still has the
          // other: obj, obj becomes obj, old after the read.
          writer.dup();
          
          if (optimizer != null)
          {
            writer.invokeAccessor(optimizer.getRef(false),
                                  optimized,
                                  optimizer.accessorFor(field, false), 
                                  type != JavaTypes.DOUBLE_TYPE && type != JavaTypes.LONG_TYPE ? 
                                    0 
                                    : -1); 
          }
          else
          {
            writer.getField(this.field.getOwner().getRef(false), 
                            this.field.getName(), 
                            type.getRef(true),
                            type == JavaTypes.DOUBLE_TYPE || type == JavaTypes.LONG_TYPE);
          }
          
          // dup_x1 and dup2_x1 tuck a copy of the old value below the receiver (old, obj, old), so
          // after the operator and putfield only the old value remains; the raw opcode goes
          // through write, so adjustStack records the extra slots by hand.
          if (needsValue && this.pre)
          {
            if (this.field.getFieldType() == JavaTypes.DOUBLE_TYPE || 
                this.field.getFieldType() == JavaTypes.LONG_TYPE)
            {
              writer.write(0x5D); // dup2_x1
              writer.adjustStack(2);
            }
            else
            {
              writer.write(0x5A); // dup_x1
              writer.adjustStack(1);
            }
          }
        }

        generator.emitExpression(this.valueExpression, writer, true);

        if (fieldType != valueType &&
            valueType instanceof NumericType &&
            (this.operatorType != 26 ||
                fieldType instanceof NumericType)) 
        {
          if (this.operatorType == 32 ||
              this.operatorType == 31 ||
              this.operatorType == 33) {
            ArithmeticExpression.writeConversion(writer, valueType, JavaTypes.INT_TYPE);           
          }
          else
          {
            ArithmeticExpression.writeConversion(writer, valueType, fieldType);
          }
        }

        if (this.operatorType != 0)
        {
          if (this.operatorType == 26 && fieldType == JavaTypes.STRING_TYPE)
          {
            StringAppendExpression.loadAsString(generator, writer, null, valueType);
            writer.invokeVirtual(JavaTypes.STRING_CLASS, 
                                 StringAppendExpression.CONCAT, 
                                 StringAppendExpression.STRING_STRING_ENCODED, 
                                 0);
          }
          else 
          {
            ArithmeticExpression.writeOperator(writer, this.field.getFieldType(),
                                               this.operatorType);
          }
        }
        
        // The same tuck for the new value: obj, new becomes new, obj, new, which leaves new after
        // putfield.
        if (needsValue && !this.pre)
        {
          if (fieldAmt == 2) 
          {
            writer.write(0x5D); // dup2_x1
            writer.adjustStack(2);
          } 
          else 
          {
            writer.write(0x5A); // dup_x1
            writer.adjustStack(1);
          }
        }
        
        if (optimizer != null)
        {
          writer.invokeAccessor(optimizer.getRef(false),
                                optimized,
                                optimizer.accessorFor(field, true), 
                                type != JavaTypes.DOUBLE_TYPE && type != JavaTypes.LONG_TYPE ? 
                                   2 
                                   : 3);
        }
        else
        {
          writer.putField(this.field.getOwner().getRef(false),
                          this.field.getName(), type.getRef(true),
                          type == JavaTypes.DOUBLE_TYPE || type == JavaTypes.LONG_TYPE);
        }
      }
    }
  }

  /**
   * Builds the write counterpart of a read, reusing its source span, receiver and field; a
   * PrivateOuterGetFieldExpression yields a PrivateOuterSetFieldExpression with the same outer
   * type and the field that outerFieldFor returns when called with true.
   */
  public static SetFieldExpression createSetExpression(GetFieldExpression parent,
                                                       JavaExpression value)
  {
    if (parent instanceof PrivateOuterGetFieldExpression)
    {
      return new PrivateOuterSetFieldExpression(
        parent.data, parent.offset, parent.length, 
        parent.getPrevious(), parent.getField(), value,
        ((PrivateOuterGetFieldExpression) parent).outerType,
        ((PrivateOuterGetFieldExpression) parent).outerType.
          outerFieldFor(parent.field, true));
    } 
    else 
    {
      return new SetFieldExpression(
                      parent.data, parent.offset, parent.length, 
                      parent.getPrevious(), parent.getField(), value);
    }
  }
  
  /**
   * Optimizes the receiver, when present, and the value in place, and always returns this node, so
   * the assignment itself is never replaced.
   */
  public JavaExpression rewrite(ExpressionOptimizer optimizer)
    throws CompilationException
  {
    if (this.previous != null)
    {
      this.previous = optimizer.optimize(this.previous);
    }

    this.valueExpression = optimizer.optimize(this.valueExpression);
    
    return this;    
  }

  /**
   * The assignment's type is the field's type whatever the value's type, because generate converts
   * the value to it.
   */
  public JavaType getType() throws CompilationException
  {
    return this.field.getFieldType();
  }
  
  /* (non-Javadoc)
   * @see com.dorbevel.compiler.java.JavaExpression#usesVariable(com.dorbevel.ExpressionFilter)
   */
  public boolean usesVariable(ExpressionFilter variable) throws CompilationException
  {
    // True if the receiver or the value reads the variable, or if the variable is the assigned
    // field itself, compared by identity.
    if (this.previous != null && this.previous.usesVariable(variable)) return true;
    if (variable == this.field) return true;
    
    return this.valueExpression.usesVariable(variable);
  }
  
  /**
   * Maps operator codes to their assignment text, with each pair of codes, such as 1 and 26,
   * printing the same operator; any other code, e.g. 31, throws InternalError, so writeSource
   * fails for it.
   */
  public static void appendAssignOperator(StringBuffer target, int operatorType)
  {
    switch (operatorType)
    {
      case 0: target.append(" = "); break;
      case 1: 
      case 26: target.append(" += "); break;
      case 2:
      case 27: target.append(" -= "); break;
      case 8:
      case 22: target.append(" &= "); break;
      case 9:
      case 23: target.append(" |= "); break;
      default:
        throw new InternalError("Unsupported: " + operatorType);
    }
  }
}
