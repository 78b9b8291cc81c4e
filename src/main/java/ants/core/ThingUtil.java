/*
 * Property lookup helpers; both methods return null whatever arguments they are given.
 */
package ants.core;

import java.util.Hashtable;
import java.util.Properties;

public class ThingUtil {
    public static Properties getProps(String content, String className, String name) {
        return null;
    }
    
    public static Hashtable getIndexedProperties(String name) {
        return null;
    }

}
