/*
 * Base for a named property value: subclasses supply the raw value and its string and double
 * forms, toString prints name=value, and isNull and isBoolean default to false.
 */
package com.dorbevel;

import javax.jms.MessageFormatException;

public abstract class PropertyValue {
    public String name;

    public abstract Object getValue();

    public abstract String getString() throws MessageFormatException;

    public abstract double getDouble() throws MessageFormatException;

    public boolean isNull() {
        return false;
    }

    public String toString() {
        return new StringBuffer().append(this.name).append('=')
                .append(getValue()).toString();
    }

    public boolean isBoolean() {
        return false;
    }
}
