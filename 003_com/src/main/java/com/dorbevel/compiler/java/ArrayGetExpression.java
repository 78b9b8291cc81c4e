/*
 * Represents reading one element, array[index], in the expression tree. emit pushes the array
 * reference, then the index, then the element-load instruction that arrayLoadOpcode picks from the
 * element type. rewrite lets the optimizer replace both operands and keeps this node.
 * arrayLoadOpcode is public and static, and ArraySetExpression calls it to read the old element in
 * compound assignments.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class ArrayGetExpression extends JavaExpression {

    /**
     * arrayType and type are stored separately: type is the element type that getType reports and
     * that picks the load instruction, while arrayType is only returned by getArrayType.
     */
    public ArrayGetExpression(byte data[], int offset, int length,
                              JavaType arrayType, JavaType type,
                              JavaExpression nested,
                              JavaExpression indexExpression) {
        super(data, offset, length);
        this.arrayType = arrayType;
        this.type = type;
        this.nested = nested;
        this.indexExpression = indexExpression;
    }

    public void emit(CodeGenerator codeGenerator,
                     BytecodeWriter codeWriter,
                     boolean keepValue) throws IOException,
            CompilationException {
        // The load instruction expects the array reference beneath the index, so nested must be
        // emitted before indexExpression; both are emitted with keepValue true so the load finds
        // them on the stack.
        codeGenerator.emit(nested, codeWriter, true);
        codeGenerator.emit(indexExpression, codeWriter, true);

        codeWriter.writeArrayLoad(arrayLoadOpcode(type));
    }

    public JavaExpression rewrite(ExpressionOptimizer optimizer) throws
        CompilationException {
        // A null nested is left as it is, but the index is always rewritten, and the node itself
        // is returned so its identity survives optimization.
        if (nested != null)
            nested = optimizer.rewrite(nested);
        indexExpression = optimizer.rewrite(indexExpression);
        return this;
    }

    /**
     * Picks the load opcode by identity against the JavaTypes constants, so a type matches only if
     * it is that exact instance. BOOLEAN and BYTE share one instruction because the JVM keeps both
     * in byte arrays; any type not listed, STRING included, gets the final default.
     */
    public static int arrayLoadOpcode(JavaType type) {
        int opcode;
        if (type == JavaTypes.BOOLEAN) // boolean
            opcode = 0x33; // baload
        else if (type == JavaTypes.BYTE) //byte
            opcode = 0x33; // baload
        else if (type == JavaTypes.CHAR) //char
            opcode = 0x34;
        else if (type == JavaTypes.SHORT) //short
            opcode = 0x35;
        else if (type == JavaTypes.INT) //int
            opcode = 0x2e;
        else if (type == JavaTypes.FLOAT) //float
            opcode = 0x30;
        else if (type == JavaTypes.LONG) //long
            opcode = 0x2f;
        else if (type == JavaTypes.DOUBLE) //double
            opcode = 0x31;
        else {
            opcode = 0x32;
        }
        return opcode;
    }

    public JavaType getType() {
        return type;
    }

    public JavaExpression getNested() {
        return nested;
    }

    public JavaExpression getIndexExpression() {
        return indexExpression;
    }

    public boolean usesVariable(ExpressionFilter filter) throws
        CompilationException {
        // The array operand is asked first, and the index is only checked when the array does not
        // already use a matching variable.
        if (nested.usesVariable(filter))
            return true;
        return indexExpression.usesVariable(filter);
    }

    public void writeSource(StringBuffer out, String indent,
                            boolean bracket) {
        out.append(nested);
        out.append("[");
        // The index is written with bracket false, since the surrounding [ ] already delimit it.
        indexExpression.writeSource(out, indent, false);
        out.append("]");
    }

    /**
     * Public fields, so other code can read or replace the operands directly as well as through
     * the getters.
     */
    public JavaType arrayType;
    public JavaType type;

    public JavaExpression nested;

    public JavaExpression indexExpression;

    public JavaType getArrayType() {
        return arrayType;
    }
}
