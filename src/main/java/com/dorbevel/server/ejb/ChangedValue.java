package com.dorbevel.server.ejb;

/**
 * Contains an old value and a new value.
 */
public class ChangedValue {
    /**
     * For example, old value 1 and new value 2 give "[changed value: 1 -> 2]".
     */
    public String toString() {
        return "[changed value: " + oldValue + " -> " + newValue + ']';
    }

    public Object oldValue;
    public Object newValue;

    public ChangedValue(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
