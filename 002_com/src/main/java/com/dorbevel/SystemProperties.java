/*
 * Reads a boolean system property in which only the literal opposite of the default, compared
 * ignoring case, changes the result. Unset values, other values and exceptions return the default.
 */
package com.dorbevel;

public class SystemProperties {
    static public boolean getBooleanProperty(String name, boolean defValue) {
        try {
            if (defValue) return ! "false".equalsIgnoreCase(System.getProperty(name));
            else return "true".equalsIgnoreCase(System.getProperty(name));
        } catch (Throwable t) {
            return defValue;
        }
    }
}
