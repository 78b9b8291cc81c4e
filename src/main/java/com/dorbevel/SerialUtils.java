/*
 * Static helpers: deserializing with a chosen class loader, boxed zero or false defaults for
 * primitive types, and a small lazily filled cache of Integer objects.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

public class SerialUtils {
    private static final Integer[] integerCache = new Integer[100];

    public static Object deserialize(InputStream in, ClassLoader loader) throws IOException, ClassNotFoundException {
        return new ClassLoaderObjectInputStream(in, loader).readObject();
    }

    /**
     * Returns null for reference types and for void, since void is primitive but matches none of
     * the checks below.
     */
    public static Object defaultValue(Class clazz) {
        if (clazz.isPrimitive()) {
            if (clazz == Integer.TYPE) {
                return new Integer(0);
            }
            if (clazz == Float.TYPE) {
                return new Float(0.0f);
            }
            if (clazz == Long.TYPE) {
                return new Long(0);
            }
            if (clazz == Double.TYPE) {
                return new Double(0.0);
            }
            if (clazz == Byte.TYPE) {
                return new Byte((byte) 0);
            }
            if (clazz == Character.TYPE) {
                return new Character((char) 0);
            }
            if (clazz == Short.TYPE) {
                return new Short((short) 0);
            }
            if (clazz == Boolean.TYPE) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    public static final Integer valueOf(int value) {
        // Values from -20 to 79 are cached
        if (value >= -20 && value < 80) {
            // The value is shifted to an array index in 0..99; for example, valueOf(5) uses slot
            // 25 and stores Integer 5 there on first use.
            value = value + 20;
            Integer cached = integerCache[value];
            if (cached == null) {
                cached = integerCache[value] = new Integer(value - 20);
            }

            return cached;
        } else {
            return new Integer(value);
        }
    }

}
