/*
 * A name resolver that ignores the variables and always returns the CharString's text, converted
 * to a String once at construction.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class ConstantString
        implements NameResolver {
    private String value;

    @Override

    public String resolveName(Variables evaluator) {
        return value;
    }

    public ConstantString(CharString cs) {
        value = cs.toString();
    }
}
