/*
 * Carries a selection of items from a naming context container through drag-and-drop or the
 * clipboard. The container and item list are stored as given, and data is resolved only in
 * getTransferData, by looking up the string form of the first item in the container. Several
 * flavors are reported as supported only when exactly one item is selected, because those lookups
 * read only item 0. The shared objectClass cache is filled by classForName the first time a flavor
 * needs it.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.naming.NamingException;

public class ContextTransferable implements Transferable {
    /**
     * Built once when the class loads; if the MIME-string constructor throws, the fallback is a
     * flavor for the Object class.
     */
    public static final DataFlavor contextFlavor = createContextFlavor();
    private ContextContainer     container;

    private List                 items;

    private static Class         objectClass;

    public DataFlavor[]          getTransferDataFlavors() {
        try {
            // Flavors for the Object class reuse the cached Object class; a ClassNotFoundException
            // from the MIME-string constructors is printed, and the method then returns null.
            return new DataFlavor[] {
                    new DataFlavor(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")), "A bound object"),
                    new DataFlavor("application/x-java-remote-object"),
                    new DataFlavor(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")),
                            "application/x-java-serialized-object"), new DataFlavor("content/context-items"),
                    DataFlavor.stringFlavor, };
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ContextTransferable(ContextContainer container, List items) {
        this.container = container;
        this.items = items;
    }

    public boolean isDataFlavorSupported(DataFlavor theFlavor) {

        if (theFlavor.getMimeType().equals(contextFlavor.getMimeType())) {
            return true;
        }

        // Single-item flavors: the lookup in getTransferData uses only items.get(0).
        if (theFlavor.getMimeType().equals("application/x-java-serialized-object") && items.size() == 1) {
            return true;
        }
        if (theFlavor.getMimeType().equals(DataFlavor.javaFileListFlavor)) {
            return true;
        }

        if (theFlavor.getMimeType().equals("application/x-java-jvm-local-objectref") && items.size() == 1) {
            return true;
        }

        if (theFlavor.getMimeType().equals("application/x-java-remote-object") && items.size() == 1) {
            return true;
        }

        if (theFlavor.equals(DataFlavor.stringFlavor) && items.size() == 1) {
            return true;
        }

        if(theFlavor.getMimeType().equals("content/context-items")) {
            return true;
        }

        return (items.size() == 1 && theFlavor.getMimeType().equals("application/x-java-serialized-object"));
    }

    public Object getTransferData(DataFlavor theFlavor) {
        try {
            // The custom flavor returns this transferable itself, so the receiver can call
            // getItems and getContainer.
            if (theFlavor.getMimeType().equals("content/context-items")) {
                return this;
            }

            if (theFlavor.equals(DataFlavor.stringFlavor)) {
                // Example: for items ["a"], this returns container.lookup("a").toString().
                return container.lookup(items.get(0).toString()).toString();
            }

            if (theFlavor.isMimeTypeEqual("application/x-java-jvm-local-objectref")) {
                return container.lookup(items.get(0).toString());
            }
        } catch (NamingException ex) {
            ex.printStackTrace();
        }
        // Flavors that match no branch, and failed lookups, fall back to returning this object.
        return this;
    }

    static DataFlavor createContextFlavor() {
        try {
            return new DataFlavor("content/context-items");
        } catch (ClassNotFoundException e) {
            return new DataFlavor(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")), "Context binding");
        }
    }

    private static Class classForName(String clazzName) {
        try {
            return Class.forName(clazzName);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error so that static initialization and flavor building need no
            // checked handler.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public List getItems() {
        return items;
    }
    
    public ContextContainer getContainer() {
        return container;
    }
}
