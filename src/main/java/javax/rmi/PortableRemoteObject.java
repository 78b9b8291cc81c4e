/*
 * Static helpers for remote objects, of which narrow is the one that checks anything: it tests
 * type compatibility and, when the cast cannot hold, builds a detailed ClassCastException message
 * using getDescription.
 */
package javax.rmi;

import java.rmi.Remote;

public class PortableRemoteObject {
    public static void connect(Remote target, Remote source) {
    }

    public static void exportObject(Remote obj) {
    }

    /**
     * Returns the same object when narrowTo accepts its runtime class and otherwise throws
     * ClassCastException, with a message listing the implemented interfaces when narrowTo is an
     * interface. A null narrowTo fails with NullPointerException at isAssignableFrom.
     */
    public static Object narrow(Object narrowFrom, Class narrowTo) {
        if (narrowFrom == null) throw new NullPointerException("Object to be narrowed was null");
        if (narrowTo.isAssignableFrom(narrowFrom.getClass())) return narrowFrom;
        if (narrowTo.isInterface()) {
            StringBuffer sb = new StringBuffer();
            sb.append(narrowFrom.getClass().getName());
            sb.append(" was not an instance of interface ");
            sb.append(getDescription(narrowTo));

            // getInterfaces lists only interfaces declared directly by the runtime class, not
            // those from superclasses; for example, two of them give "the interfaces it implements
            // are A, B".
            Class interfaces[] = narrowFrom.getClass().getInterfaces();
            if (interfaces != null && interfaces.length != 0) {
                if (interfaces.length == 1) {
                    sb.append(", the interface it implements is ");
                } else {
                    sb.append(", the interfaces it implements are ");
                }
            } else {
                sb.append(", it doesnt implement any interfaces");
            }
            for (int i = 0; interfaces != null && i < interfaces.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(getDescription(interfaces[i]));
            }
            throw new java.lang.ClassCastException(sb.toString());
        } else {
            throw new java.lang.ClassCastException(getDescription(narrowFrom.getClass()) +
                    " was not an instance of a " +
                    getDescription(narrowTo));
        }
    }

    /**
     * Returns its argument unchanged; no stub is looked up.
     */
    public static Remote toStub(Remote obj) {
        return obj;
    }

    public static void unexportObject(Remote obj) {
    }

    /**
     * Appends " from " plus the code source location when the protection domain exposes one;
     * otherwise the description is just the class name.
     */
    private static final String getDescription(Class c) {
        StringBuffer sb = new StringBuffer();
        sb.append(c.getName());
        if (c.getProtectionDomain() != null &&
                c.getProtectionDomain().getCodeSource() != null &&
                c.getProtectionDomain().getCodeSource().getLocation() != null) {
            sb.append(" from " + c.getProtectionDomain().getCodeSource().getLocation().toExternalForm());
        }
        return sb.toString();
    }
}
