/*
 * Boolean literal node of the query tree. It prints itself as true or false and reports type 3,
 * which typeName calls boolean. It is built with priority -1, so splay only lifts it above a
 * parent whose priority is below -1.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class BooleanLiteral extends SplayNode
{
    /**
     * Shared constants have no source text, unlike literals built from parsed input.
     */
    public static final BooleanLiteral FALSE = new BooleanLiteral(null, false);
    public static final BooleanLiteral TRUE = new BooleanLiteral(null, true);
    private boolean value;
    
    public void appendTo (EjbQueryParser parser, StringBuffer buffer,
			  boolean forTransient)
	 throws CompilationException {
	if (value)
            buffer.append("true");
	else
            buffer.append("false");
    }
    
    public boolean getValue () {
        return value;
    }
    
    public BooleanLiteral (CharString text, boolean value) {
        super(text, -1);
        this.value = value;
    }
    
    public int getType () {
        return 3;
    }
    
    public Boolean asBoolean () {
        return value ? Boolean.TRUE : Boolean.FALSE;
    }
}
