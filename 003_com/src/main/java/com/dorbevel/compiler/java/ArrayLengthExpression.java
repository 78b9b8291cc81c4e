/*
 * Represents array.length. emit pushes the array reference and then the array-length instruction,
 * which replaces that reference with an int, matching the INT that getType always reports.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class ArrayLengthExpression extends JavaExpression {

    public ArrayLengthExpression(byte data[], int offset, int length,
                                 JavaExpression instanceExpression) {
        super(data, offset, length);
        this.instanceExpression = instanceExpression;
    }

    public JavaType getType() {
        return JavaTypes.INT;
    }

    public void emit(CodeGenerator codeGenerator,
                     BytecodeWriter codeWriter,
                     boolean keepValue)
            throws IOException, CompilationException {
        // The reference is emitted with keepValue true because the length instruction consumes it
        // from the stack.
        codeGenerator.emit(instanceExpression, codeWriter, true);
        codeWriter.writeArrayLength();
    }

    public boolean usesVariable(ExpressionFilter filter) throws
        CompilationException {
        return instanceExpression.usesVariable(filter);
    }

    public void writeSource(StringBuffer out, String indent,
                            boolean bracket) {
        // The caller's bracket flag passes straight through to the array operand, and ".length" is
        // appended after whatever it writes.
        instanceExpression.writeSource(out, indent, bracket);
        out.append(".length");
    }

    public JavaExpression instanceExpression;
}
