/*
 * A true or false constant: getType is always BOOLEAN and emit pushes the int 1 or 0, the JVM's
 * form for boolean values.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;

import java.io.IOException;

public class BooleanLiteralExpression extends JavaExpression {

    public BooleanLiteralExpression(byte data[], int offset, int length,
                                    boolean literal) {
        super(data, offset, length);
        this.literal = literal;
    }

    public JavaType getType() {
        return JavaTypes.BOOLEAN;
    }

    public boolean getLiteral() {
        return literal;
    }

    public void emit(CodeGenerator codeGenerator,
                     BytecodeWriter codeWriter,
                     boolean keepValue) throws IOException {
        // keepValue is not consulted: the constant is pushed in every case.
        codeWriter.writeIntConstant((literal) ? 1 : 0);
    }

    public BooleanLiteralExpression negate() {
        // negate builds a new node over the same source span instead of flipping this one, so
        // other references to this literal keep its value.
        return new BooleanLiteralExpression(data, offset, length, !literal);
    }

    public boolean usesVariable(ExpressionFilter filter) throws
        CompilationException {
        return false;
    }

    public void writeSource(StringBuffer out, String indent,
                            boolean bracket) {
        // String.valueOf prints exactly "true" or "false".
        out.append(String.valueOf(literal));
    }

    public boolean literal;
}
