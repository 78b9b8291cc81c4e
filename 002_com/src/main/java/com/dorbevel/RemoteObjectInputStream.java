/*
 * Reads values and objects written by RemoteObjectOutputStream for a client connection and turns
 * the placeholders it wrote back into live objects. ObjectInfo placeholders are resolved through
 * the connection's entry lookup and CallbackReference placeholders through its callbacks map.
 * Classes are loaded through the connection's class loader, with a fallback to a newly created
 * remote class loader.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.rmi.CallbackReference;
import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

/**
 * Deserializes RMI objects, resolving remote references.
 */
public class RemoteObjectInputStream extends HomeObjectInputStream
{
    protected ClientConnection owner;

    /**
     * Prefers a class loader set directly on the connection, and otherwise uses the one supplied
     * by its loader.
     */
    public ClassLoader getClassLoader2()
    {
        if( owner.classLoader != null )
        {
            return owner.classLoader;
        }

        return owner.loader.getClassLoader2();
    }

    public RemoteObjectInputStream( InputStream input, ClientConnection owner ) throws IOException
    {
        // No class loader is given to the superclass; resolveClass uses getClassLoader2 instead.
        // enableResolveObject must be on for resolveObject to be called.
        super(input, (ClassLoader)null);
        this.owner = owner;
        enableResolveObject(true);
    }

    /**
     * Reads the same layout that writeTypedValue writes, so both methods must change together.
     * void reads nothing and yields null, and a String is preceded by a presence flag. int goes
     * through IOUtils, the other primitives use the DataInput readers, and every other type goes
     * through readObject.
     */
    public Object readTypedValue(Class type)
	throws IOException, ClassNotFoundException
    {
	if (type == void.class)
	    return null;

	// stringClass is filled on first use and reused after that; it is the same Class as
	// String.class.
	if (type == (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))))
	{
	    if (readBoolean())
		return IOUtils.readString(this);
	    return null;
	} else if (type == int.class)
	    return new Integer(IOUtils.readInt(this));
	if (type == float.class)
	    return new Float(readFloat());
	if (type == long.class)
	    return new Long(readLong());
	if (type == double.class)
	    return new Double(readDouble());
	if (type == byte.class)
	    return new Byte(readByte());
	if (type == char.class)
	    return new Character(readChar());
	if (type == short.class)
	    return new Short(readShort());
	if (type == boolean.class)
	    return readBoolean() ? Boolean.TRUE : Boolean.FALSE;
	else
	    return readObject();
    }

    private static Class classForName(String n)
    {
	try
	{
	    return Class.forName(n);
	}
	catch (ClassNotFoundException ex)
	{
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    private static Class stringClass;

    public Object resolveObject(Object representation)
                 throws IOException
    {
        if (representation instanceof ObjectInfo) {
            ObjectInfo info = (ObjectInfo)representation;
            try {
                // A negative type means the writer met the class for the first time and sent its
                // interface names. The type resolved from them is stored back into the info.
                if (info.type < 0)
                    info.type = owner.resolveType(info.interfaceNames, info);

                owner.invocationCount++;

                return owner.lookupEntry( info ).data;
            } catch (ClassNotFoundException e) {
                throw new IOException("Class Not Found: " + e.getMessage());
            }
        } else if( representation instanceof CallbackReference ) {
            synchronized (owner.callbacks) {
                // The id names an entry that was put into the callbacks map when a remote was
                // written; an unknown id yields null.
                CacheEntry entry = (CacheEntry)owner.callbacks.get(((CallbackReference)representation).id);
                if (entry == null)
                    return null;
                return entry.data;
            }
        } else
            return (owner.standardSerialization ? super.resolveObject(representation) : representation);
    }

    public Class resolveClass(ObjectStreamClass objectstreamclass)
	throws IOException, ClassNotFoundException
    {
	try
	{
	    return Class.forName(objectstreamclass.getName(), true, getClassLoader2());
	}
	catch (ClassNotFoundException classnotfoundexception)
	{
	    // If the current loader cannot find the class and is not already a RemoteClassLoader2, one
	    // is created from it and the lookup is tried once more. A failure from a
	    // RemoteClassLoader2 is rethrown.
	    if( !( getClassLoader2() instanceof RemoteClassLoader2 ) ) {
		RemoteClassLoader2 remoteclassloader2 = owner.createRemoteClassLoader(getClassLoader2());
		return Class.forName(objectstreamclass.getName(), true, remoteclassloader2);
	    } else
		throw classnotfoundexception;
	}
    }

}
