/*
 * Writes values and objects for a client connection and replaces every java.rmi.Remote object with
 * a small placeholder that the reading side turns back into a reference. A remote that already
 * belongs to this connection is sent as a CallbackReference holding its handler id. Any other
 * remote is stored in the connection's callbacks map under a fresh id and sent as an ObjectInfo
 * carrying that id, its class index and a random checksum. writeNamedObject sets shared state for
 * the length of one write so that replaceObject can tag that object with a name.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.rmi.CallbackReference;
import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.NamedObjectInfo;
import com.dorbevel.server.rmi.ObjectInfo;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.Replaceable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.Remote;
import java.security.SecureRandom;

/**
 * Serializes RMI objects, replacing remote objects with references.
 */
public class RemoteObjectOutputStream
    extends ObjectOutputStream
{
    private static final SecureRandom RANDOM = new SecureRandom();

    protected ClientConnection owner;

    public Object currentObject;
    public String currentName;

    /**
     * Only the object passed here, compared by identity, gets a NamedObjectInfo, and only when its
     * binding has no factory. The fields are cleared in finally so that a failed write does not
     * tag later objects.
     */
    public void writeNamedObject( Object obj, String name ) throws IOException {
      currentObject = obj;
      currentName = name;
      try {
        writeObject( obj );
      }
      finally {
        currentName = null;
        currentObject = null;
      }
    }

    public RemoteObjectOutputStream(OutputStream output, ClientConnection owner)
	throws IOException
    {
	super(output);
	enableReplaceObject(true);
	this.owner = owner;
    }

    /**
     * The layout mirrors readTypedValue: void writes nothing, and a String is written as a
     * presence boolean followed by the string. int goes through IOUtils and the other primitives
     * through the DataOutput writers. Primitive values must arrive boxed, as Number for numeric
     * types, Character for char and Boolean for boolean; a null for a primitive throws
     * NullPointerException when unboxed.
     */
    public void writeTypedValue(Class type, Object object)
	throws IOException
    {
	if (type == void.class)
	    return;

	if (type == (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))) {
	    writeBoolean(object != null);
	    if (object != null)
		IOUtils.writeString(this, (String)object);
	} else if (type == int.class)
	    IOUtils.writeInt(this, ((Number)object).intValue());
	else if (type == float.class)
	    writeFloat(((Number)object).floatValue());
	else if (type == long.class)
	    writeLong(((Number)object).longValue());
	else if (type == double.class)
	    writeDouble(((Number)object).doubleValue());
	else if (type == byte.class)
	    writeByte(((Number)object).byteValue());
	else if (type == char.class)
	    writeChar(((Character)object).charValue());
	else if (type == short.class)
	    writeShort(((Number)object).shortValue());
	else if (type == boolean.class)
	    writeBoolean(((Boolean)object).booleanValue());
	else
	    writeObject(object);
    }


    public void writeThrowable(Throwable t)
	throws IOException
    {
	// prepareForSerialization runs before writing when the throwable is of that remote exception
	// type.
	if (t instanceof OrionRemoteException)
	    ((OrionRemoteException)t).prepareForSerialization();
	writeObject(t);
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

    protected final Object replaceObject(Object remote)
	throws IOException
    {
	if (remote instanceof Remote) {
	    // A Replaceable remote supplies its own replacement and skips the placeholder logic.
	    if (remote instanceof Replaceable)
		return ((Replaceable)remote).getReplacement();

	    if (remote instanceof DorbevelRemote) {
		DorbevelRemote er = (DorbevelRemote)remote;
		RemoteObjectHandler h = er.getHandler();
		// A remote whose handler belongs to this same connection goes back as a CallbackReference
		// with the handler's id, which the reader looks up in its callbacks map.
		if (h.connection == owner) {
		    CallbackReference ref = new CallbackReference();
		    ref.id = h.id;
		    return ref;
                }
	    }

	    // In this CacheEntry, lastAccessTime holds the id taken from the server-wide tempIdCounter
	    // and expirationTime holds the raw bits of a random double. These become info.id and
	    // info.checksum below.
	    CacheEntry entry = new CacheEntry();
	    entry.data = remote;
	    entry.lastAccessTime = owner.server.tempIdCounter++;
	    entry.expirationTime = Double.doubleToLongBits(RANDOM.nextDouble());
	    // An unknown class is registered, but info.type still receives the negative index. That
	    // tells the reader to resolve the type from the interface names sent below.
	    int index = owner.indexOfClass(remote.getClass());
	    if (index < 0)
		entry.binding = owner.registerClass(remote.getClass());
	    else
		entry.binding = owner.classDescriptors[index];

	    ObjectInfo info;
	    if (entry.binding.factory != null)
		info = entry.binding.factory.createObjectInfo(remote, entry.binding);
            else if( remote == currentObject && currentName != null ) {
              info = new NamedObjectInfo();
              ( ( NamedObjectInfo ) info ).contextName = currentName;
            }
	    else
		info = new ObjectInfo();
	    info.type = index;
	    info.checksum = entry.expirationTime;
	    // The entry is stored under the callbacks lock, the same lock the input side holds when it
	    // reads that map.
	    synchronized (owner.callbacks) {
		owner.callbacks.put(entry.lastAccessTime, entry);
	    }

	    // Interface names are sent only for classes met for the first time; known classes are
	    // identified by their index alone.
	    if (info.type < 0) {
		entry.binding.clazz.getInterfaces();
		entry.binding.resolveInterfaces(owner.standardSerialization);
		info.interfaceNames = new String[entry.binding.interfaces.length];
		for (int i = 0; i < info.interfaceNames.length; i++)
		    info.interfaceNames[i] = entry.binding.interfaces[i].getName();
	    }
	    info.id = entry.lastAccessTime;
	    return info;
	} else
	    return super.replaceObject(remote);
    }
}
