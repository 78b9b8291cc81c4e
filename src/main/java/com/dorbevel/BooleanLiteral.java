/*
 * Represents a true or false literal in a parsed query and writes it as SQL text, using true/false
 * when the schema supports a boolean type and 1/0 otherwise.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class BooleanLiteral extends QueryNode
{
    public static final BooleanLiteral FALSE;
    public static final BooleanLiteral TRUE;
    private boolean value;
    
    public void appendTo(final EjbQlParser eqUtil, final StringBuffer buffer, final boolean sloppy) throws CompilationException {
        buffer.append(eqUtil.getSchema().isSupportsBooleanType() ? (this.value ? "true" : "false") : (this.value ? "1" : "0"));
    }
    
    public int getType() {
        // 3 is the code QueryNode.typeName maps to "boolean".
        return 3;
    }
    
    public boolean getValue() {
        return this.value;
    }
    
    public Boolean getBoxedValue() {
        return this.value ? Boolean.TRUE : Boolean.FALSE;
    }
    
    public BooleanLiteral(final CharString str, final boolean value) {
        // Every literal is built with priority -1.
        super(str, -1);
        this.value = value;
    }
    
    static {
        // Shared instances carry no source text.
        FALSE = new BooleanLiteral(null, false);
        TRUE = new BooleanLiteral(null, true);
    }
}
