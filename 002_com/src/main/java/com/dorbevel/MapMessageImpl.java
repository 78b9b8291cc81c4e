/*
 * Implements a JMS MapMessage whose named body values are kept in a second MessageProperties
 * instance, properties2, apart from the message's own properties in the superclass. Each setter
 * calls checkWritable() first, and each getter calls checkReadable(), which is an empty override
 * here, so reads are never blocked. For serialization, the superclass properties are written first
 * and the map values after them, and readProperties reads them back in that same order. Copying
 * and clearing handle the map and then hand off to the superclass.
 */
package com.dorbevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class MapMessageImpl extends DorbevelMessage implements MapMessage, JmsMessageNames {

    /**
     * Holds the map body; it is created in the constructor, so every instance, including the
     * target of copy(), has one.
     */
    private com.dorbevel.MessageProperties properties2;

    public void setObject(String arg1, Object arg2)
            throws MessageNotWriteableException, MessageFormatException,
		       JMSException {
        checkWritable();
		// Character values are routed to setChar rather than stored as generic objects.
		if (arg2 instanceof Character) {
			setChar(arg1, ((Character) arg2).charValue());
		}
		else {
        	properties2.setObjectProperty(arg1, arg2);
		}
    }

    public char getChar(String arg1) throws JMSException {
        checkReadable();
        return properties2.getCharProperty(arg1);
    }

    public void setChar(String arg1, char arg2)
            throws MessageNotWriteableException {
        checkWritable();
        properties2.setCharProperty(arg1, arg2);
    }

    public double getDouble(String arg1) throws JMSException {
        checkReadable();
        return properties2.getDoubleProperty(arg1);
    }

    /**
     * Allocates a fresh instance so copyInto has a properties2 to copy into.
     */
    public DorbevelMessage copy() {
        MapMessageImpl map = new MapMessageImpl();
        return copyInto(map);
    }

    public void readProperties(InputStream is, DataInputStream dis)
            throws IOException {
        super.readProperties(is, dis);
        // Must match the order in writeProperties: superclass data first, then the map entries.
        properties2.readProperties(is, dis);
    }

    public String getString(String arg1) throws JMSException {
        checkReadable();
        return properties2.getStringProperty(arg1);
    }

    public void setString(String arg1, String arg2)
            throws MessageNotWriteableException, JMSException {
        checkWritable();
        properties2.setStringProperty(arg1, arg2);
    }

	public Enumeration getMapNames() throws MessageNotReadableException {
        checkReadable();
        return properties2.getPropertyNames();
    }

    public float getFloat(String arg1) throws JMSException {
        checkReadable();
        return properties2.getFloatProperty(arg1);
    }

    public void setFloat(String arg1, float arg2)
            throws MessageNotWriteableException {
        checkWritable();
        properties2.setFloatProperty(arg1, arg2);
    }

    public void writeProperties(OutputStream os, DataOutputStream dos)
            throws IOException {
        super.writeProperties(os, dos);
        properties2.writeProperties(os, dos);
    }

    public long getLong(String arg1) throws JMSException {
        checkReadable();
        return properties2.getLongProperty(arg1);
    }

    public void setLong(String arg1, long arg2)
            throws MessageNotWriteableException {
        checkWritable();
        properties2.setLongProperty(arg1, arg2);
    }

    /**
     * Unlike the getters, this skips checkReadable.
     */
    public boolean itemExists(String arg1) {
        return properties2.propertyExists(arg1);
    }

    public byte[] getBytes(String arg1) throws JMSException {
        checkReadable();
        return properties2.getBytesProperty(arg1);
    }

    public void setBytes(String arg1, byte[] arg2)
            throws MessageNotWriteableException {
        checkWritable();
        properties2.setBytesProperty(arg1, arg2);
    }

    public void setBytes(String arg1, byte[] arg2, int arg3, int arg4)
            throws MessageNotWriteableException, JMSException {
        checkWritable();
        properties2.setBytesProperty(arg1, arg2, arg3, arg4);
    }

    /**
     * Empties the map body and then lets the superclass clear its own body state.
     */
    public void clearBody() {
        properties2.clearProperties();
        super.clearBody();
    }

    public MapMessageImpl copyInto(MapMessageImpl ret) {
        // Passes ret's existing map to copyTo and stores whatever it returns, then copies the
        // superclass fields.
        ret.properties2 = this.properties2.copyTo(ret.properties2);
        return (MapMessageImpl) super.copyInto(ret);
    }

    public void setShort(String arg1, short arg2)
            throws MessageNotWriteableException {
        checkWritable();
        properties2.setShortProperty(arg1, arg2);
    }

    /**
     * Left empty, so every getter above reads without restriction.
     */
    protected void checkReadable() throws MessageNotReadableException {
    }

    public short getShort(String arg1) throws JMSException {
        checkReadable();
        return properties2.getShortProperty(arg1);
    }

    public int getInt(String arg1) throws JMSException {
        checkReadable();
        return properties2.getIntProperty(arg1);
    }

    public void setInt(String arg1, int arg2)
            throws MessageNotWriteableException {
        checkWritable();
        properties2.setIntProperty(arg1, arg2);
    }

    public int getTypeCode() {
        return 4;
    }

    public boolean getBoolean(String arg1) throws JMSException {
        checkReadable();
        return properties2.getBooleanProperty(arg1);
    }

    public byte getByte(String arg1) throws JMSException {
        checkReadable();
        return properties2.getByteProperty(arg1);
    }

    public void setBoolean(String arg1, boolean arg2)
            throws MessageNotWriteableException, JMSException {
        checkWritable();
        properties2.setBooleanProperty(arg1, arg2);
    }

    public void setByte(String arg1, byte arg2)
            throws MessageNotWriteableException, JMSException {
        checkWritable();
        properties2.setByteProperty(arg1, arg2);
    }

    public void setDouble(String arg1, double arg2)
            throws MessageNotWriteableException {
        checkWritable();
        properties2.setDoubleProperty(arg1, arg2);
    }

    public Object getObject(String arg1) throws JMSException {
        checkReadable();
        return properties2.getObjectProperty(arg1);
    }

    public MapMessageImpl() {
        properties2 = new MessageProperties();
    }
}
