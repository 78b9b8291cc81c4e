package org.omg.CSIIOP;

/**
 * Streamable wrapper that carries an SAS_ContextSec through CORBA out and inout parameters.
 */
final public class SAS_ContextSecHolder
    implements org.omg.CORBA.portable.Streamable
{
    // instance variable
    public SAS_ContextSec value;

    // read value from stream
    public final void _read(org.omg.CORBA.portable.InputStream in)
    {
        // The helper's result replaces the reference rather than updating the old struct.
        value = SAS_ContextSecHelper.read(in);
    }

    // write value into stream
    public final void _write(org.omg.CORBA.portable.OutputStream out)
    {
        // After the default constructor, value is null until it is assigned.
        SAS_ContextSecHelper.write(out, value);
    }

    // get typecode for SAS_ContextSec
    public final org.omg.CORBA.TypeCode _type()
    {
        return SAS_ContextSecHelper.type();
    }

    // initialize fields
    private final void initFields()
    {
        value = null;
    }

    // default constructor
    public SAS_ContextSecHolder()
    {
        initFields();
    }

    // constructor
    public SAS_ContextSecHolder(SAS_ContextSec __value)
    {
        initFields();
        value = __value;
    }
} // class SAS_ContextSecHolder
