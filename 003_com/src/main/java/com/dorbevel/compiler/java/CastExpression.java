/*
 * A type cast, (T) expr. emit converts primitive values with writeConversion when the target is
 * numeric, and writes a checkcast for any other target. rewrite folds casts of numeric constants
 * into new constant nodes of the target type. writeSource prints the cast in source form.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ConstantExpression;
import com.dorbevel.ConstantExpression2;
import com.dorbevel.DoubleConstant;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.FloatConstant;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.LongConstant;
import com.dorbevel.NumericType;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class CastExpression extends JavaExpression {

    public CastExpression(ByteString src, JavaType type,
                          JavaExpression nested) {
        super(src);
        this.type = type;
        this.nested = nested;
    }

    public JavaType getType() {
        return type;
    }

    public void emit(CodeGenerator codeGenerator, BytecodeWriter codeWriter,
                     boolean keepValue) throws IOException, CompilationException {
        // The operand is always kept so the conversion or checkcast has a value to work on; when
        // the caller does not want the result, it is popped afterwards using the cast's type.
        codeGenerator.emit(nested, codeWriter, true);
        if (type instanceof NumericType)
            ArithmeticExpression.writeConversion(codeWriter, nested.getType(), type);
        else
            codeWriter.writeCheckCast(type.getClassName(false));
        if (!keepValue)
            JavaTypes.writePop(codeWriter, type);
    }

    public JavaExpression rewrite(ExpressionOptimizer optimizer) throws CompilationException {
        nested = optimizer.rewrite(nested);
        if (nested.getType() == nested)
            return nested;
        // Folding needs both a numeric target and a constant operand; anything else keeps the cast
        // node.
        if ((type instanceof NumericType) && (nested instanceof ConstantExpression)) {
            Number lit = ((ConstantExpression)nested).getNumber();
            // A ConstantExpression2 whose value fits the byte, short or char target is retyped
            // in place and returned, with no new node built.
            if (nested instanceof ConstantExpression2 &&
                ((type == JavaTypes.BYTE && lit.byteValue() == lit.longValue())
                 || (type == JavaTypes.SHORT && lit.shortValue() == lit.longValue())
                 || (type == JavaTypes.CHAR && (char)lit.intValue() == lit.longValue()))) {
                ((ConstantExpression2)nested).type = type;
                return nested;
            } else if (type == JavaTypes.BYTE) {
                return new ConstantExpression2(nested.data, ((ByteString)nested).offset, nested.length,
                                               JavaTypes.BYTE, lit.byteValue());
            } else if (type == JavaTypes.SHORT) {
                return new ConstantExpression2(nested.data, ((ByteString)nested).offset, nested.length,
                                               JavaTypes.SHORT, lit.shortValue());
            } else if (type == JavaTypes.CHAR) {
                return new ConstantExpression2(nested.data, ((ByteString)nested).offset, nested.length,
                                               JavaTypes.CHAR, (char)lit.intValue());
            } else if (type == JavaTypes.FLOAT) {
                return new FloatConstant(nested.data, ((ByteString)nested).offset, nested.length,
                                             lit.floatValue());
            } else if (type == JavaTypes.LONG) {
                return new LongConstant(nested.data, ((ByteString)nested).offset, nested.length,
                                            lit.longValue());
            } else if (type == JavaTypes.DOUBLE) {
                return new DoubleConstant(nested.data, ((ByteString)nested).offset, nested.length,
                                              lit.doubleValue());
            }
        }
        return this;
    }

    public boolean usesVariable(ExpressionFilter filter) throws CompilationException {
        return nested.usesVariable(filter);
    }

    public void writeSource(StringBuffer out, String indent, boolean bracket) {
        // The type name goes in parentheses and the operand is always bracketed, whatever the
        // caller's bracket flag.
        out.append("(");
        out.append(type.getName());
        out.append(")");
        nested.writeSource(out, indent, true);
    }

    public JavaType type;

    public JavaExpression nested;
}
