/*
 * Compiles a store into an array element, either plain, array[i] = v, or compound, where the old
 * element is read, combined with the value by an operator and stored back. emit builds the stack
 * as array reference, index and value, and ends with the element-store instruction that
 * arrayStoreOpcode picks from returnType. When the result is kept, a copy of the stored value, or
 * of the old element when pre is set, is slipped beneath those three so it survives the store.
 * operatorType and pre are set after construction, through setOperatorType and the public field.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.NumericType;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class ArraySetExpression extends JavaExpression {

    public ArraySetExpression(byte data[], int offset, int length,
                              JavaType type, JavaType returnType,
                              JavaExpression nested,
                              JavaExpression indexExpression,
                              JavaExpression valueExpression) {
        super(data, offset, length);
        this.type = type;
        this.nested = nested;
        this.indexExpression = indexExpression;
        this.valueExpression = valueExpression;
        this.returnType = returnType;
    }

    public void emit(CodeGenerator codeGenerator,
                     BytecodeWriter codeWriter,
                     boolean keepValue) throws IOException,
            CompilationException {
        // Array reference and then index, the order both the store and the optional element load
        // expect; valueType is read before anything is emitted so the conversion step can compare
        // it with the result type.
        codeGenerator.emit(nested, codeWriter, true);
        JavaType valueType;
        valueType = valueExpression.getType();
        codeGenerator.emit(indexExpression, codeWriter, true);
        // Compound path: dup2 copies the array reference and index so one pair feeds the load of
        // the old element and the other stays for the final store.
        if (operatorType != 0) {
            codeWriter.write(0x5c); // dup2
            codeWriter.growStack(2);
            codeWriter.writeArrayLoad(ArrayGetExpression.arrayLoadOpcode(returnType));
            // With pre set and the result wanted, the old element just loaded is copied beneath
            // the array reference and index. Long and double take two stack slots, so they need
            // dup2_x2 rather than dup_x2.
            if ((pre && keepValue)) {
                if (keepValue && pre) {
                    if (returnType == JavaTypes.LONG || returnType == JavaTypes.DOUBLE) {
                        // dup2_x2
                        codeWriter.write(0x5e);
                        codeWriter.growStack(2);
                    } else {
                        // dup_x2
                        codeWriter.write(0x5b);
                        codeWriter.growStack(1);
                    }
                }
            }
        }
        // For a compound operator the stack is now array, index, old element, value, ready for the
        // operator.
        codeGenerator.emit(valueExpression, codeWriter, true);
        // Conversion is skipped when the types already match, and also for operator 26 when the
        // result is not numeric, since that case goes through string loading instead. For example,
        // an int value stored into a long element is widened to LONG, while for operators 31 to 33
        // a long value is narrowed to INT.
        if ((valueType != getType()) &&
            ((operatorType != 26) ||
             (getType() instanceof NumericType))) {
            // operators 31, 32 and 33 take an int right operand
            if ((operatorType == 32) ||
                (operatorType == 31) ||
                (operatorType == 33))
                ArithmeticExpression.writeConversion(codeWriter, valueType,
                    JavaTypes.INT);
            else
                ArithmeticExpression.writeConversion(codeWriter, valueType,
                    returnType);
        }
        if (operatorType != 0) {
            // Operator 26 on a String element turns the value into a String with loadAsString and
            // joins it to the old element with a virtual call to String's concat.
            if ((operatorType == 26 &&
                 getType() == JavaTypes.STRING)) {
                StringAppendExpression.loadAsString(codeGenerator, codeWriter,
                    (JavaExpression)null, valueType);
                codeWriter.writeInvokeVirtual(JavaTypes.STRING_CLASS,
                        StringAppendExpression.CONCAT,
                        StringAppendExpression.STRING_STRING_ENCODED, 0);
            } else
                ArithmeticExpression.writeOperator(codeWriter, getType(),
                    operatorType);
        }
        // For a plain store, or a compound one without pre, the value about to be stored is copied
        // beneath array and index, so it is what remains after the store.
        if ((keepValue) && (operatorType == 0 || !pre)) {
            if (returnType == JavaTypes.LONG || returnType == JavaTypes.DOUBLE) {
                // dup2_x2
                codeWriter.write(0x5e);
                codeWriter.growStack(2);
            } else {
                // dup_x2
                codeWriter.write(0x5b);
                codeWriter.growStack(1);
            }
        }
        codeWriter.writeArrayStore(arrayStoreOpcode(returnType));
    }

    public JavaExpression rewrite(ExpressionOptimizer optimizer) throws
        CompilationException {
        if (nested != null)
            nested = optimizer.rewrite(nested);
        indexExpression = optimizer.rewrite(indexExpression);
        valueExpression = optimizer.rewrite(valueExpression);
        return this;
    }

    /**
     * Same identity-based mapping as arrayLoadOpcode, for store instructions: BOOLEAN and BYTE
     * share bastore, and any type not listed, STRING included, gets the final default.
     */
    public static int arrayStoreOpcode(JavaType type) {
        int opcode;
        if (type == JavaTypes.BOOLEAN) // boolean
            opcode = 0x54; // bastore
        else if (type == JavaTypes.BYTE) //byte
            opcode = 0x54; // bastore
        else if (type == JavaTypes.CHAR) //char
            opcode = 0x55;
        else if (type == JavaTypes.SHORT) //short
            opcode = 0x56;
        else if (type == JavaTypes.INT) //int
            opcode = 0x4f;
        else if (type == JavaTypes.FLOAT) //float
            opcode = 0x51;
        else if (type == JavaTypes.LONG) //long
            opcode = 0x50;
        else if (type == JavaTypes.DOUBLE) //double
            opcode = 0x52;
        else {
            opcode = 0x53;
        }
        return opcode;
    }

    /**
     * The expression's type is returnType, which also selects the load and store instructions in
     * emit.
     */
    public JavaType getType() throws CompilationException {
        return returnType;
    }

    public boolean usesVariable(ExpressionFilter filter) throws
        CompilationException {
        if (nested.usesVariable(filter))
            return true;
        if (indexExpression.usesVariable(filter))
            return true;
        return valueExpression.usesVariable(filter);
    }

    /**
     * 0 means a plain assignment; any other value makes emit read the old element and apply that
     * operator.
     */
    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    public void writeSource(StringBuffer out, String indent,
                            boolean bracket) {
        nested.writeSource(out, indent, false);
        out.append("[");
        indexExpression.writeSource(out, indent, false);
        out.append("]");
        out.append(" = ");
        valueExpression.writeSource(out, indent, false);
    }

    public JavaType returnType;
    public JavaType type;

    public JavaExpression nested;

    public JavaExpression indexExpression;

    public JavaExpression valueExpression;

    public int operatorType;
    /**
     * Chooses whether a kept result is the old element or the newly stored value.
     */
    public boolean pre;
}
